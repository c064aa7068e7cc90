// Stand-in for the IntelliJ Platform: a settings page for one named object (a node of a master-details page).
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

public abstract class NamedConfigurable<T> implements Configurable {
    private final boolean nameEditable;
    private final Runnable updateTree;
    private JComponent component;

    protected NamedConfigurable(boolean isNameEditable, Runnable updateTree) {
        this.nameEditable = isNameEditable;
        this.updateTree = updateTree;
    }

    public abstract void setDisplayName(String name);

    public abstract T getEditableObject();

    public abstract String getBannerSlogan();

    public abstract JComponent createOptionsPanel();

    /** The name (a field when it can be edited, else the banner) above the options panel; made once. */
    @Override
    public JComponent createComponent() {
        if (component != null) return component;
        JPanel panel = new JPanel(new BorderLayout());
        if (nameEditable) {
            JTextField name = new JTextField(getDisplayName());
            name.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                @Override public void changedUpdate(DocumentEvent e) { changed(); }

                private void changed() {
                    setDisplayName(name.getText());
                    if (updateTree != null) updateTree.run();
                }
            });
            panel.add(name, BorderLayout.NORTH);
        } else {
            panel.add(new JLabel(getBannerSlogan()), BorderLayout.NORTH);
        }
        panel.add(createOptionsPanel(), BorderLayout.CENTER);
        component = panel;
        return panel;
    }

    @Override
    public void disposeUIResources() { component = null; }
}
