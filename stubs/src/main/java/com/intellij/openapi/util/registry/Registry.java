// Stand-in for the IntelliJ Platform: reading the registry keys plugin.xml declares.
package com.intellij.openapi.util.registry;

public final class Registry {
    private Registry() {}

    public static boolean is(String key) { return RegistryManager.getInstance().get(key).asBoolean(); }
}
