// Stand-in for the IntelliJ Platform: a row of buttons for a group's actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
    JComponent getComponent();

    /** The component whose data the actions get. */
    void setTargetComponent(JComponent component);

    JComponent getTargetComponent();
}
