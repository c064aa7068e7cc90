// Stand-in for the IntelliJ Platform: shakes a dialog's window to show its input was refused.
package com.intellij.openapi.ui;

import java.awt.Point;
import java.awt.Window;

public final class DialogEarthquakeShaker {
    private DialogEarthquakeShaker() {}

    /** Moves the window side to side and back; nothing without a window. */
    public static void shake(Window window) {
        if (window == null) return;
        Point at = window.getLocation();
        // All at once on the calling thread here; the IDE's shaker animates on a timer.
        for (int dx : new int[]{-10, 10, -10, 10, 0}) window.setLocation(at.x + dx, at.y);
    }
}
