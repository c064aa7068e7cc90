// Stand-in for the IntelliJ Platform: line-separator helpers over plain strings.
package com.intellij.openapi.util.text

import com.intellij.util.LineSeparator

object StringUtil {
    fun convertLineSeparators(text: String): String = convertLineSeparators(text, "\n")

    fun convertLineSeparators(text: String, newSeparator: String): String =
        text.replace(Regex("\r\n|\r|\n"), Regex.escapeReplacement(newSeparator))

    /** The first line break in [text], or null when it has none. */
    fun detectSeparators(text: CharSequence): LineSeparator? {
        val i = text.indexOfAny(charArrayOf('\r', '\n'))
        return when {
            i < 0 -> null
            text[i] == '\n' -> LineSeparator.LF
            i + 1 < text.length && text[i + 1] == '\n' -> LineSeparator.CRLF
            else -> LineSeparator.CR
        }
    }
}
