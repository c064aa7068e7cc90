// Stand-in for the IntelliJ Platform: the window side of a dialog.
package com.intellij.openapi.ui;

import java.awt.Window;

public class DialogWrapperPeer {
    private final Window window;

    public DialogWrapperPeer(Window window) { this.window = window; }

    /** Null while the dialog has no window (not shown, or no display). */
    public Window getWindow() { return window; }
}
