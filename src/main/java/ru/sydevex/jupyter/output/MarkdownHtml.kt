package ru.sydevex.jupyter.output

/**
 * Markdown facts needed to pick a renderer: the Swing pane cannot show math, the KaTeX browser can.
 */
object MarkdownHtml {

    /** Fenced blocks and inline code spans, whose dollar signs are not math. */
    private val CODE = Regex("(?s)```.*?```|~~~.*?~~~|`[^`\\n]*`")

    /**
     * `$$…$$`, `\[…\]`, `\(…\)`, a `\begin{…}` environment, or inline `$x$` whose delimiters touch
     * no whitespace inside (so "$5 and $10" is not math).
     */
    private val MATH = Regex("(?s)\\$\\$.+?\\$\\$|\\\\\\[.+?\\\\]|\\\\\\(.+?\\\\\\)|\\\\begin\\{|(?<![\\\\$])\\$[^\\s$](?:[^$\\n]*[^\\s$\\\\])?\\$")

    /** Whether [markdown] holds TeX math outside code. */
    fun hasMath(markdown: String): Boolean = MATH.containsMatchIn(markdown.replace(CODE, ""))
}
