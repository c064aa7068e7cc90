/*
 * Rewrites attachment: references in markdown source into base64 data: URIs, built from an object
 * that maps attachment names to MIME bundles. The hasRefs check lets inline return the source
 * unchanged when no reference can match.
 */
package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object MarkdownAttachments {

    fun hasRefs(source: String, attachments: JsonObject?): Boolean =
        attachments != null && attachments.isNotEmpty() && source.contains("attachment:")

    fun inline(source: String, attachments: JsonObject?): String {
        if (!hasRefs(source, attachments)) return source
        var out = source
        // Longer names first, so a name that is a prefix of another does not replace part of it.
        for ((name, mimeBundle) in attachments!!.entries.sortedByDescending { it.key.length }) {
            val bundle = mimeBundle as? JsonObject ?: continue
            // Only the first entry of each bundle is used, and its key becomes the media type of
            // the data URI.
            val (mime, dataEl) = bundle.entries.firstOrNull() ?: continue
            val dataText = when (dataEl) {
                is JsonPrimitive -> dataEl.contentOrNull
                is JsonArray -> dataEl.joinToString("") { (it as? JsonPrimitive)?.contentOrNull ?: "" }
                else -> null
            } ?: continue
            // Base64 data may be split across lines, and a data URI must not contain line breaks.
            val base64 = dataText.replace("\n", "")
            out = out.replace("attachment:$name", "data:$mime;base64,$base64")
        }
        return out
    }
}
