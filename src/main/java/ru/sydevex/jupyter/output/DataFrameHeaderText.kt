package ru.sydevex.jupyter.output

/**
 * Builds the label-or-HTML text for a DataFrame viewer tab header.
 *
 * When there is no type tag and the name has a single part, the raw name is
 * returned as plain text with the synthetic flag set. Otherwise an HTML string
 * is built: the grey type tag (if any) followed by the `" / "`-separated name
 * parts, one per line.
 */
object DataFrameHeaderText {

    fun build(name: String, typeTag: String?): HeaderText {
        val parts = name.split(" / ")
        // This plain-text path returns the name without HTML escaping.
        if (typeTag == null && parts.size == 1) {
            return HeaderText(name, true)
        }
        val tagPrefix = if (typeTag != null) {
            "<font color=\"#9AA0A6\">${escapeHtml(typeTag)}</font> "
        } else {
            ""
        }
        val namesHtml = parts.joinToString("<br>") { escapeHtml(it) }
        return HeaderText(
            "<html>$tagPrefix$namesHtml</html>",
            false,
        )
    }

    /**
     * "&" is replaced first, or the ampersands added by "&lt;" and "&gt;" would be escaped again.
     */
    private fun escapeHtml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
}
