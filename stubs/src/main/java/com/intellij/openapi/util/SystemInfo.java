// Stand-in for the IntelliJ Platform: facts about the operating system the host runs on.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
    private SystemInfo() {}

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    public static final boolean isWindows = OS_NAME.startsWith("windows");
}
