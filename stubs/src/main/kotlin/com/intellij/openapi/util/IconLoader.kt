// Stand-in for the IntelliJ Platform: icons from a class's resources; the stand-in draws none, so each is blank at the picture's size.
package com.intellij.openapi.util

import com.intellij.openapi.diagnostic.Logger
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    private val svgSize = Regex("""<svg[^>]*\bwidth="(\d+)[^"]*"[^>]*\bheight="(\d+)""")

    /** A missing resource gives a blank 16×16 icon and a warning. */
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon {
        val bytes = aClass.getResourceAsStream(path)?.use { it.readBytes() }
        if (bytes == null) {
            Logger.getInstance(IconLoader::class.java).warn("Icon $path not found next to ${aClass.name}")
            return blank(16, 16)
        }
        if (path.endsWith(".svg")) {
            val size = svgSize.find(bytes.decodeToString())
            return blank(size?.groupValues?.get(1)?.toInt() ?: 16, size?.groupValues?.get(2)?.toInt() ?: 16)
        }
        return ImageIO.read(bytes.inputStream())?.let { ImageIcon(it) } ?: blank(16, 16)
    }

    private fun blank(width: Int, height: Int): Icon = ImageIcon(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB))
}
