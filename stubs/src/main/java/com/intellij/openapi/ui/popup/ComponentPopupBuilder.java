// Stand-in for the IntelliJ Platform: builds a popup around a component; shown, it prints its title and the text
// the component holds.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HostQuestions;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import java.awt.Component;

public class ComponentPopupBuilder {
    private final JComponent content;
    private final JComponent preferredFocus;
    private String title = "";
    private boolean resizable;
    private boolean movable;
    private boolean requestFocus;

    public ComponentPopupBuilder(JComponent content, JComponent preferredFocus) {
        this.content = content;
        this.preferredFocus = preferredFocus;
    }

    public ComponentPopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ComponentPopupBuilder setResizable(boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    public ComponentPopupBuilder setMovable(boolean movable) {
        this.movable = movable;
        return this;
    }

    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        this.requestFocus = requestFocus;
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup() {
            private boolean disposed;

            @Override public void showCenteredInCurrentWindow(Project project) { show(); }
            @Override public void showInBestPositionFor(DataContext dataContext) { show(); }
            @Override public void showInBestPositionFor(Editor editor) { show(); }
            @Override public void showUnderneathOf(Component component) { show(); }
            @Override public void cancel() { disposed = true; }
            @Override public boolean isDisposed() { return disposed; }

            // Shown in any position, the popup only prints its title and text in this stub. The
            // platform displays the component on screen and uses the resizable, movable and focus
            // settings, which the stub stores but never reads.
            private void show() {
                String text = preferredFocus instanceof JTextComponent t ? t.getText() : content.toString();
                HostQuestions.getOut().println("[popup] " + title + ":\n" + text);
            }
        };
    }
}
