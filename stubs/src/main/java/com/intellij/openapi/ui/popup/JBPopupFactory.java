// Stand-in for the IntelliJ Platform: makes popups. A list popup prints its items; the queued answer (item text or
// number) chooses one, and a chosen sub-step is shown the same way; nothing queued = cancel.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.HostQuestions;

import javax.swing.JComponent;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() { return INSTANCE; }

    public ListPopup createListPopup(ListPopupStep<?> step) { return new HostListPopup(step); }

    public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) { return new PopupChooserBuilder<>(items); }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content, preferableFocusComponent);
    }

    private static final class HostListPopup implements ListPopup {
        private final ListPopupStep<?> step;
        private boolean disposed;

        HostListPopup(ListPopupStep<?> step) { this.step = step; }

        @Override public ListPopupStep<?> getListStep() { return step; }

        @Override public void showCenteredInCurrentWindow(Project project) { show(); }
        @Override public void showInBestPositionFor(DataContext dataContext) { show(); }
        @Override public void showInBestPositionFor(Editor editor) { show(); }
        @Override public void showUnderneathOf(Component component) { show(); }

        @Override public void cancel() { disposed = true; }

        @Override public boolean isDisposed() { return disposed; }

        private void show() {
            ListPopupStep<?> current = step;
            while (current != null && !disposed) current = showStep(current);
            disposed = true;
        }

        @SuppressWarnings("unchecked")
        private <T> ListPopupStep<?> showStep(ListPopupStep<T> s) {
            List<String> texts = new ArrayList<>();
            for (T v : s.getValues()) {
                ListSeparator sep = s.getSeparatorAbove(v);
                String prefix = sep == null ? "" : "── " + sep.getText() + " ── ";
                texts.add(prefix + s.getTextFor(v));
            }
            List<String> plain = new ArrayList<>();
            for (T v : s.getValues()) plain.add(s.getTextFor(v));
            HostQuestions.getOut().println("[popup] " + s.getTitle() + ": " + String.join(" | ", texts));
            int i = HostQuestions.choose("popup", s.getTitle(), "", plain);
            if (i < 0 || !s.isSelectable(s.getValues().get(i))) {
                s.canceled();
                return null;
            }
            PopupStep<?> next = s.onChosen(s.getValues().get(i), true);
            // The final runnable runs right after onChosen, before any sub-step is shown, unlike
            // the platform, which runs it once the popup has closed.
            if (s.getFinalRunnable() != null) s.getFinalRunnable().run();
            return next instanceof ListPopupStep<?> l ? l : null;
        }
    }
}
