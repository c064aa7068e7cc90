// Stand-in for the IntelliJ Platform: the host's icon set, as blank icons of the real sizes.
package com.intellij.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
    private AllIcons() {}

    private static Icon blank(int size) { return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)); }

    public static final class General {
        public static final Icon InformationDialog = blank(32);
        public static final Icon Settings = blank(16);
        public static final Icon WarningDialog = blank(32);
    }
}
