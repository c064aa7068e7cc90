// Stand-in for the IntelliJ Platform: holds the one application the stand-in host runs.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static volatile Application ourApplication;

    private ApplicationManager() {}

    public static Application getApplication() { return ourApplication; }

    /** Called by the stand-in host when it starts. */
    public static void setApplication(Application application) { ourApplication = application; }
}
