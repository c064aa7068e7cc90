// Stand-in for the IntelliJ Platform: how a tree node is shown: an icon, text fragments and a location hint.
package com.intellij.ide.projectView

import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

class PresentationData {
    var icon: Icon? = null
        private set
    var locationString: String? = null
        private set
    /** The text fragments with their attributes, in order. */
    val coloredText = ArrayList<Pair<String, SimpleTextAttributes>>()

    fun setIcon(icon: Icon?) {
        this.icon = icon
    }

    /**
     * Fragments also make up presentableText here; the platform sets that text apart.
     */
    fun addText(text: String, attributes: SimpleTextAttributes) {
        coloredText.add(text to attributes)
    }

    fun setLocationString(location: String?) {
        locationString = location
    }

    /** The fragments joined, then the location hint. */
    val presentableText: String
        get() = coloredText.joinToString("") { it.first } + (locationString?.let { "  $it" } ?: "")
}
