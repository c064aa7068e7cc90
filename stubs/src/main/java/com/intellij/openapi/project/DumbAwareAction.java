// Stand-in for the IntelliJ Platform: an action that is available while indexing.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;
import java.util.function.Consumer;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    public DumbAwareAction() {}

    public DumbAwareAction(String text) { super(text); }

    public DumbAwareAction(Icon icon) { super(icon); }

    public DumbAwareAction(String text, String description, Icon icon) { super(text, description, icon); }

    /** An action with no text of its own that runs [actionPerformed]. */
    public static final class SimpleDumbAwareAction extends DumbAwareAction {
        private final Consumer<? super AnActionEvent> actionPerformed;

        private SimpleDumbAwareAction(Consumer<? super AnActionEvent> actionPerformed) { this.actionPerformed = actionPerformed; }

        public static SimpleDumbAwareAction create(Consumer<? super AnActionEvent> actionPerformed) { return new SimpleDumbAwareAction(actionPerformed); }

        @Override public void actionPerformed(AnActionEvent e) { actionPerformed.accept(e); }
    }

    public static DumbAwareAction create(String text, Consumer<? super AnActionEvent> actionPerformed) {
        return new DumbAwareAction(text) {
            @Override public void actionPerformed(AnActionEvent e) { actionPerformed.accept(e); }
        };
    }
}
