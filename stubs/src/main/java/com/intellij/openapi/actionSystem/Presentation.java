// Stand-in for the IntelliJ Platform: how an action looks right now (text, icon, enabled, visible).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import java.util.HashMap;
import java.util.Map;

/**
 * Setters here only change fields. The platform's Presentation also fires property change events
 * to its listeners, and this stub has no way to register any.
 */
public final class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;
    private Map<Object, Object> clientProperties = new HashMap<>();

    public Presentation() {}

    public Presentation(String text) { this.text = text; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    /** [mayContainMnemonic]: whether an underscore marks a mnemonic; the stand-in shows the text as it is. */
    public void setText(String text, boolean mayContainMnemonic) { this.text = text; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Icon getIcon() { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isEnabledAndVisible() { return enabled && visible; }
    public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

    @SuppressWarnings("unchecked")
    public <T> T getClientProperty(Key<T> key) { return (T) clientProperties.get(key); }

    public <T> void putClientProperty(Key<T> key, T value) { clientProperties.put(key, value); }

    @Override
    public Presentation clone() {
        try {
            Presentation p = (Presentation) super.clone();
            p.clientProperties = new HashMap<>(clientProperties);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
