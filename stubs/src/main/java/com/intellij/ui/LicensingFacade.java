// Stand-in for the IntelliJ Platform: the licence lines the About dialog shows, set by a licensing plug-in.
package com.intellij.ui;

import java.util.List;

public class LicensingFacade {
    private static volatile LicensingFacade ourInstance;

    public volatile String platformProductCode;
    public volatile List<String> restrictions;

    public static LicensingFacade getInstance() { return ourInstance; }

    public static void setInstance(LicensingFacade instance) { ourInstance = instance; }
}
