// Stand-in for the IntelliJ notebooks module: its icons, as blank icons of the real size.
package com.intellij.notebooks.jupyter.core.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object JupyterCoreIcons {
    @JvmField val CodeCell: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    @JvmField val MarkdownCell: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
