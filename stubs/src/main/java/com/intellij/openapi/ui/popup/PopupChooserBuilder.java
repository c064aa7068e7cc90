// Stand-in for the IntelliJ Platform: builds a popup that lets the user choose one of some items; shown, it prints
// the items as the renderer shows them and takes the queued answer (item text or number); nothing queued = cancel.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HostQuestions;
import com.intellij.util.Consumer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class PopupChooserBuilder<T> {
    private final List<? extends T> items;
    private String title = "";
    private ListCellRenderer<? super T> renderer;
    private Consumer<? super T> callback;

    public PopupChooserBuilder(List<? extends T> items) { this.items = items; }

    public PopupChooserBuilder<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public PopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
        this.renderer = renderer;
        return this;
    }

    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        this.callback = callback;
        return this;
    }

    public JBPopup createPopup() { return new ChooserPopup(); }

    private String textOf(T item, int index) {
        if (renderer == null) return String.valueOf(item);
        // A renderer component that is not a JLabel falls back to the item's toString in this
        // stub; the platform paints whatever component the renderer returns.
        Component c = renderer.getListCellRendererComponent(new JList<>(), item, index, false, false);
        return c instanceof JLabel label ? label.getText() : String.valueOf(item);
    }

    private final class ChooserPopup implements JBPopup {
        private boolean disposed;

        @Override public void showCenteredInCurrentWindow(Project project) { show(); }
        @Override public void showInBestPositionFor(DataContext dataContext) { show(); }
        @Override public void showInBestPositionFor(Editor editor) { show(); }
        @Override public void showUnderneathOf(Component component) { show(); }
        @Override public void cancel() { disposed = true; }
        @Override public boolean isDisposed() { return disposed; }

        /**
         * Showing blocks until an answer is taken and calls the callback before returning, unlike
         * the platform, where showing returns at once and the callback runs later, when the user
         * picks.
         */
        private void show() {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) texts.add(textOf(items.get(i), i));
            HostQuestions.getOut().println("[popup] " + title + ": " + String.join(" | ", texts));
            int i = HostQuestions.choose("popup", title, "", texts);
            disposed = true;
            if (i >= 0 && callback != null) callback.consume(items.get(i));
        }
    }
}
