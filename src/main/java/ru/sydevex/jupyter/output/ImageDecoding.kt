package ru.sydevex.jupyter.output

import com.intellij.ui.scale.JBUIScale
import com.intellij.util.SVGLoader
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Decode rendered image MIME payloads into [BufferedImage] objects.
 */
object ImageDecoding {

    /**
     * Decode a base64 PNG/JPEG payload into a [BufferedImage], or `null` when the
     * payload is not valid base64 or not a decodable image.
     */
    fun decodePngOrJpeg(base64: String): BufferedImage? {
        // The basic decoder rejects whitespace, so line breaks in wrapped payloads are stripped
        // first instead of failing the decode.
        val clean = base64.replace("\\s".toRegex(), "")
        val bytes = try {
            Base64.getDecoder().decode(clean)
        } catch (_: IllegalArgumentException) {
            return null
        }
        return try {
            // ImageIO.read also returns null when no reader recognises the bytes.
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (_: Throwable) {
            // Any failure while reading counts as a failed decode.
            null
        }
    }

    /**
     * Decode an SVG string into a [BufferedImage] at the system scale.
     * Returns `null` on parse/load failure. The [targetWidthPx] argument is
     * currently unused.
     */
    fun decodeSvg(svgText: String, @Suppress("UNUSED_PARAMETER") targetWidthPx: Int): BufferedImage? {
        return try {
            // Loads at the system scale factor, so HiDPI screens get a sharper image.
            val scale = JBUIScale.sysScale()
            SVGLoader.load(null, ByteArrayInputStream(svgText.toByteArray(Charsets.UTF_8)), scale)
        } catch (_: Throwable) {
            // Any failure while loading counts as a failed decode.
            null
        }
    }
}
