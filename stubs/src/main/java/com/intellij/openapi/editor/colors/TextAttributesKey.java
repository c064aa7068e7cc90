// Stand-in for the IntelliJ Platform: the name of a text style in colour schemes.
package com.intellij.openapi.editor.colors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey {
    public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];
    private static final Map<String, TextAttributesKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;
    private volatile TextAttributesKey fallbackAttributeKey;

    private TextAttributesKey(String externalName) { this.externalName = externalName; }

    public static TextAttributesKey createTextAttributesKey(String externalName) {
        return KEYS.computeIfAbsent(externalName, TextAttributesKey::new);
    }

    /** A key whose style, where a scheme does not set it, is that of [fallbackAttributeKey]. */
    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        TextAttributesKey key = createTextAttributesKey(externalName);
        key.fallbackAttributeKey = fallbackAttributeKey;
        return key;
    }

    public TextAttributesKey getFallbackAttributeKey() { return fallbackAttributeKey; }

    public String getExternalName() { return externalName; }

    @Override public String toString() { return externalName; }
}
