// Stand-in for the IntelliJ Platform: the host's icon set, as blank icons of the real sizes.
package com.intellij.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
    private AllIcons() {}

    /**
     * Every icon is a transparent image that has only a size, unlike the platform's drawn icons,
     * so icons here can't be told apart by look.
     */
    private static Icon blank(int size) { return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)); }

    public static final class Debugger {
        public static final Icon Frame = blank(16);
        public static final Icon Value = blank(16);
    }

    public static final class Actions {
        public static final Icon Refresh = blank(16);
        public static final Icon Suspend = blank(16);
        public static final Icon Cancel = blank(16);
        public static final Icon ChangeView = blank(16);
        public static final Icon Checked = blank(16);
        public static final Icon Execute = blank(16);
    }

    public static final class Nodes {
        public static final Icon Variable = blank(16);
        public static final Icon PpWeb = blank(16);
        public static final Icon Folder = blank(16);
    }

    public static final class RunConfigurations {
        public static final class TestState {
            public static final Icon Run = blank(16);
        }
    }

    public static final class General {
        public static final Icon InformationDialog = blank(32);
        public static final Icon Settings = blank(16);
        public static final Icon WarningDialog = blank(32);
        public static final Icon Add = blank(16);
        public static final Icon Error = blank(16);
        public static final Icon InspectionsOK = blank(16);
        public static final Icon Warning = blank(16);
    }

    public static final class FileTypes {
        public static final Icon Any_type = blank(16);
    }

    public static final class Webreferences {
        public static final Icon Server = blank(16);
    }
}
