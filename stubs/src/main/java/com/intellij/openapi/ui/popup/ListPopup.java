// Stand-in for the IntelliJ Platform: a popup showing a list step.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
    ListPopupStep<?> getListStep();
}
