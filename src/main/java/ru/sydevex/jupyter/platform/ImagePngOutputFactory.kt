/*
 * Turns a Jupyter output's image data into a Swing label that shows the decoded picture.
 * createComponent and updateComponent both take the first supported image entry, decode it, and
 * wrap it in an icon tagged with a signature. match rebuilds that signature from a new output and
 * compares it with the one stored on the label's icon. The factory holds no state of its own; the
 * icon carries all per-label state.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.ui.components.JBLabel
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.SwingConstants
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.mimeBundleOrNull
import ru.sydevex.jupyter.output.ImageDecoding

/**
 * Native EDT-side renderer for image outputs (PNG / JPEG / SVG).
 *
 * ### Match strategy
 * The component carries a [DataKeyIcon] whose `signature` is read back
 * during `match` to decide SAME / COMPATIBLE / NONE.
 *
 * ### Collapse (display-only)
 * When the output is collapsed, a short "Image collapsed" label is shown.
 * The DataKey is never mutated, so the original base64 is kept unchanged.
 *
 * ### Signature format
 * `"{mime}:{base64.length}:{base64.hashCode()}"` — compared with `==`.
 */
class ImagePngOutputFactory : NotebookOutputComponentFactory<JLabel, JupyterOutputDataKey> {

  override val componentClass: Class<JLabel> get() = JLabel::class.java
  override val outputDataKeyClass: Class<JupyterOutputDataKey> get() = JupyterOutputDataKey::class.java

  override fun match(component: JLabel, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.Match {
    // A label whose icon is not a DataKeyIcon yields null here, so any image output then matches
    // as COMPATIBLE, never SAME.
    val current = (component.icon as? DataKeyIcon)?.signature
    // match only extracts and hashes the string; it does not decode the image.
    val fresh = extractImageSignature(outputDataKey.output) ?: return NotebookOutputComponentFactory.Match.NONE
    return if (current == fresh) NotebookOutputComponentFactory.Match.SAME
           else NotebookOutputComponentFactory.Match.COMPATIBLE
  }

  override fun updateComponent(editor: com.intellij.openapi.editor.impl.EditorImpl, component: JLabel, outputDataKey: JupyterOutputDataKey) {
    // On a missing or undecodable image the label keeps its previous icon unchanged.
    val (base64, mime) = extractImageBase64(outputDataKey.output) ?: return
    val img = decode(base64, mime) ?: return
    component.icon = DataKeyIcon(ImageIcon(img), signatureOf(mime, base64))
  }

  override fun createComponent(editor: com.intellij.openapi.editor.impl.EditorImpl, outputDataKey: JupyterOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<JLabel>? {
    val (base64, mime) = extractImageBase64(outputDataKey.output) ?: return null
    // Returning null means no component is created for this output.
    val img = decode(base64, mime) ?: return null
    val label = JBLabel(DataKeyIcon(ImageIcon(img), signatureOf(mime, base64))).apply {
      border = com.intellij.util.ui.JBUI.Borders.empty(4, 8)
      verticalAlignment = SwingConstants.TOP
    }
    return NotebookOutputComponentFactory.CreatedComponent(
      component = label,
      widthStretching = NotebookOutputComponentFactory.WidthStretching.NOTHING,
      horizontalSteal = false,
      addBackgroundColor = false,
      collapsingComponentFactory = { "Image collapsed" },
    )
  }

  /** Pull the first supported image MIME out of an output's data bag. */
  private fun extractImageBase64(output: Output): Pair<String, String>? {
    val bundle = output.mimeBundleOrNull() ?: return null
    // The list order sets the priority, so a bundle holding both PNG and SVG shows the PNG.
    for (mime in IMAGE_MIMES) {
      // A JSON array is treated as a list of string fragments and joined with no separator. A
      // non-string primitive or an object skips to the next MIME type.
      when (val el = bundle[mime]) {
        is JsonPrimitive -> if (el.isString) return el.content to mime
        is JsonArray -> return el.joinToString(separator = "") { it.contentOrEmpty() } to mime
        else -> {}
      }
    }
    return null
  }

  private fun decode(data: String, mime: String): java.awt.image.BufferedImage? =
    if (mime == "image/svg+xml") ImageDecoding.decodeSvg(data, 0)
    else ImageDecoding.decodePngOrJpeg(data)

  private fun extractImageSignature(output: Output): String? {
    val (data, mime) = extractImageBase64(output) ?: return null
    return signatureOf(mime, data)
  }

  /**
   * For example, "image/png" with the 8-character data "iVBORw0K" gives "image/png:8:" followed by
   * that string's hash. Equal data always gives an equal signature.
   */
  private fun signatureOf(mime: String, base64: String): String =
    "$mime:${base64.length}:${base64.hashCode()}"

  /** String primitives give their content; anything else contributes nothing. */
  private fun JsonElement.contentOrEmpty(): CharSequence = when (this) {
    is JsonPrimitive -> if (isString) content else ""
    else -> ""
  }

  /**
   * Extends ImageIcon so it can be set as the label's icon and still carry the signature. Painting
   * and size go to the wrapped icon.
   */
  private class DataKeyIcon(private val delegate: ImageIcon, val signature: String) : ImageIcon(delegate.image) {
    override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {
      delegate.paintIcon(c, g, x, y)
    }
    override fun getIconWidth(): Int = delegate.iconWidth
    override fun getIconHeight(): Int = delegate.iconHeight
  }

  companion object {
    private val IMAGE_MIMES = listOf("image/png", "image/jpeg", "image/svg+xml")
  }
}
