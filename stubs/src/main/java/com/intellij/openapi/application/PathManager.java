// Stand-in for the IntelliJ Platform: the host's folders, from idea.config.path / idea.system.path (defaults under the user's home).
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
    private PathManager() {}

    /**
     * This is the fallback root when neither property is set, and it is a fixed folder. The
     * platform derives its default folders differently.
     */
    private static Path home() { return Path.of(System.getProperty("user.home"), ".openide-stand-in"); }

    public static String getConfigPath() {
        String p = System.getProperty("idea.config.path");
        return p != null ? p : home().resolve("config").toString();
    }

    public static String getSystemPath() {
        String p = System.getProperty("idea.system.path");
        return p != null ? p : home().resolve("system").toString();
    }

    public static String getOptionsPath() { return Path.of(getConfigPath(), "options").toString(); }
}
