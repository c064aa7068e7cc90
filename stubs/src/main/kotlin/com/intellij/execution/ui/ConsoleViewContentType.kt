// Stand-in for the IntelliJ Platform: the kinds of console text and their colours.
package com.intellij.execution.ui

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import java.awt.Color

class ConsoleViewContentType private constructor(val name: String, val attributes: TextAttributes) {
    override fun toString(): String = name

    companion object {
        @JvmField
        val ERROR_OUTPUT_KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("CONSOLE_ERROR_OUTPUT")

        /**
         * Fixed colours; the platform reads the scheme's ERROR_OUTPUT_KEY.
         */
        @JvmField
        val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", TextAttributes().apply { foregroundColor = JBColor(Color(0xC00000), Color(0xFF6B68)) })
    }
}
