// Stand-in for the Markdown plug-in: the token types of its lexer.
package org.intellij.plugins.markdown.lang

import com.intellij.psi.tree.IElementType

/**
 * Seven token types only; the plug-in's lexer defines many more.
 */
object MarkdownTokenTypes {
    @JvmField val TEXT = IElementType("Markdown:TEXT", MarkdownLanguage.INSTANCE)
    @JvmField val ATX_HEADER = IElementType("Markdown:ATX_HEADER", MarkdownLanguage.INSTANCE)
    @JvmField val EMPH = IElementType("Markdown:EMPH", MarkdownLanguage.INSTANCE)
    @JvmField val BACKTICK = IElementType("Markdown:BACKTICK", MarkdownLanguage.INSTANCE)
    @JvmField val DOLLAR = IElementType("Markdown:DOLLAR", MarkdownLanguage.INSTANCE)
    @JvmField val LIST_BULLET = IElementType("Markdown:LIST_BULLET", MarkdownLanguage.INSTANCE)
    @JvmField val EOL = IElementType("Markdown:EOL", MarkdownLanguage.INSTANCE)
}
