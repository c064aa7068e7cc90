// Stand-in for the IntelliJ Platform: a plug-in's id.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginId implements Comparable<PluginId> {
    private static final Map<String, PluginId> ids = new ConcurrentHashMap<>();
    private final String idString;

    private PluginId(String idString) { this.idString = idString; }

    public static PluginId getId(String idString) { return ids.computeIfAbsent(idString, PluginId::new); }

    public static PluginId findId(String idString) { return ids.get(idString); }

    public String getIdString() { return idString; }

    @Override public int compareTo(PluginId o) { return idString.compareTo(o.idString); }

    @Override public String toString() { return idString; }
}
