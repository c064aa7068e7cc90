// Stand-in for the IntelliJ Platform: a user action (menu item, button, shortcut); update() then actionPerformed().
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public AnAction() {}

    public AnAction(Icon icon) { this(null, null, icon); }

    public AnAction(String text) { this(text, null, null); }

    /**
     * Reads the text once; the platform keeps the supplier and asks it again.
     */
    public AnAction(Supplier<String> text) { this(text.get(), null, null); }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {}

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

    public final Presentation getTemplatePresentation() { return templatePresentation; }

    public final String getTemplateText() { return templatePresentation.getText(); }

    public boolean isDumbAware() { return this instanceof com.intellij.openapi.project.DumbAware; }

    /** Makes [component]'s key strokes of [shortcutSet] perform this action (while the component has focus). */
    public final void registerCustomShortcutSet(ShortcutSet shortcutSet, javax.swing.JComponent component) {
        if (component == null) return;
        for (javax.swing.KeyStroke stroke : shortcutSet.getKeyStrokes()) {
            // Fires only while this very component has focus; the platform also takes the shortcut
            // when focus is in a child of it.
            component.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(stroke, this);
            component.getActionMap().put(this, new javax.swing.AbstractAction() {
                @Override public void actionPerformed(java.awt.event.ActionEvent event) {
                    AnActionEvent e = AnActionEvent.createFromAnAction(AnAction.this, null, ActionPlaces.KEYBOARD_SHORTCUT,
                        com.intellij.ide.DataManager.getInstance().getDataContext(component));
                    update(e);
                    if (e.getPresentation().isEnabled()) AnAction.this.actionPerformed(e);
                }
            });
        }
    }

    @Override public String toString() { return String.valueOf(templatePresentation.getText()); }
}
