// Stand-in for the IntelliJ Platform: a validation problem of a dialog (message and the component it is about).
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public final class ValidationInfo {
    public final String message;
    public final JComponent component;
    public boolean okEnabled;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    public ValidationInfo(String message) { this(message, null); }

    public ValidationInfo withOKEnabled() {
        okEnabled = true;
        return this;
    }
}
