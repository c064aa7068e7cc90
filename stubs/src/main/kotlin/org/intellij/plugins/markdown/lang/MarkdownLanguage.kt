// Stand-in for the Markdown plug-in: the Markdown language.
package org.intellij.plugins.markdown.lang

import com.intellij.lang.Language

class MarkdownLanguage private constructor() : Language("Markdown") {
    companion object {
        @JvmField
        val INSTANCE: MarkdownLanguage = MarkdownLanguage()
    }
}
