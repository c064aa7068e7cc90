// Stand-in for the IntelliJ Platform: a popup; showing it prints it and takes the queued answer.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.awt.Component;

public interface JBPopup {
    void showCenteredInCurrentWindow(Project project);

    void showInBestPositionFor(DataContext dataContext);

    void showInBestPositionFor(Editor editor);

    void showUnderneathOf(Component component);

    void cancel();

    boolean isDisposed();
}
