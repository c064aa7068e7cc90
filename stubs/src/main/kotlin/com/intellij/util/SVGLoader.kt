// Stand-in for the IntelliJ Platform: renders an SVG document to an image (through the JSVG library).
package com.intellij.util

import com.github.weisj.jsvg.parser.SVGLoader as JsvgLoader
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.math.ceil

object SVGLoader {
    /** The SVG in [stream] drawn at [scale] times its own size. */
    @JvmStatic
    fun load(url: URL?, stream: InputStream, scale: Float): BufferedImage {
        val doc = JsvgLoader().load(stream) ?: throw IOException("Cannot parse SVG${url?.let { " $it" } ?: ""}")
        val size = doc.size()
        val w = ceil(size.width * scale).toInt().coerceAtLeast(1)
        val h = ceil(size.height * scale).toInt().coerceAtLeast(1)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.scale(scale.toDouble(), scale.toDouble())
            doc.render(null, g)
        } finally {
            g.dispose()
        }
        return image
    }
}
