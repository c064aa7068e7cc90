// Stand-in for the IntelliJ Platform: the name of a colour in colour schemes.
package com.intellij.openapi.editor.colors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ColorKey {
    private static final Map<String, ColorKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;

    private ColorKey(String externalName) { this.externalName = externalName; }

    public static ColorKey createColorKey(String externalName) { return KEYS.computeIfAbsent(externalName, ColorKey::new); }

    public String getExternalName() { return externalName; }

    @Override public String toString() { return externalName; }
}
