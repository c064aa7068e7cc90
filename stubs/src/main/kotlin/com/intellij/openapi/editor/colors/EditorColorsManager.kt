// Stand-in for the IntelliJ Platform: the global colour scheme of editors (one plain scheme that follows the
// look and feel's light or dark), and the topic telling of its changes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import com.intellij.util.messages.Topic
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

abstract class EditorColorsManager {
    abstract val globalScheme: EditorColorsScheme

    companion object {
        @JvmField
        val TOPIC: Topic<EditorColorsListener> = Topic(EditorColorsListener::class.java)

        private val instance = object : EditorColorsManager() {
            override val globalScheme: EditorColorsScheme = DefaultScheme()
        }

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }

    private class DefaultScheme : EditorColorsScheme {
        private val colors = ConcurrentHashMap<ColorKey, Color>()
        private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

        override fun getName(): String = if (JBColor.isBright()) "Light" else "Dark"
        override fun getDefaultBackground(): Color = JBColor(Color.WHITE, Color(0x1E1F22))
        override fun getDefaultForeground(): Color = JBColor(Color.BLACK, Color(0xBCBEC4))
        override fun getColor(key: ColorKey): Color? = colors[key]
        override fun setColor(key: ColorKey, color: Color?) {
            if (color == null) colors.remove(key) else colors[key] = color
        }
        /**
         * Nothing is ever put into `attributes`, so every key gives null; the platform's schemes
         * give defined attributes.
         */
        override fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]
        override fun getEditorFontName(): String = java.awt.Font.MONOSPACED
        /**
         * Fixed at 13; the platform takes the size from the user's font settings.
         */
        override fun getEditorFontSize(): Int = 13
    }
}
