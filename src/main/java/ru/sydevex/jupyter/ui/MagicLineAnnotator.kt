package ru.sydevex.jupyter.ui

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * Colors IPython magic lines in session-bound notebook copies. Per line, not per
 * range: in mixed cells like
 *
 * ```
 * import pandas as pd
 * %time df = pd.read_csv("data.csv")
 * ```
 *
 * exactly the `%time …` line is painted. Any line starting with a magic mark is
 * painted, including one inside a multi-line literal.
 */
class MagicLineAnnotator : Annotator {

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        if (element !is PsiFile) return
        // Applies only to light files bound to a notebook.
        if (element.virtualFile !is LightVirtualFile) return // `%x` in a real .py is Python
        if ((element.virtualFile as LightVirtualFile)
                .getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == null
        ) return // only session-bound backing docs carry notebook lexing

        var offset = 0
        // Offsets assume one-character `\n` separators, as in document text. Example: for "import
        // x\n%time y", the second line starts at 9 (8 + 1) and is painted over 9..16.
        for (line in element.text.lineSequence()) {
            val start = offset
            // After the last line, `offset` runs one past the text length, but it is never used
            // for a range.
            offset += line.length + 1
            if (isMagicLine(line)) {
                paintMagic(holder, start, start + line.length)
            }
        }
    }

    private fun paintMagic(holder: AnnotationHolder, start: Int, end: Int) {
        // Silent annotation: it colors the line and adds no message or tooltip.
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
            .range(TextRange(start, end))
            .textAttributes(MAGIC_LINE_ATTRIBUTES)
            .create()
    }

    companion object {

        /** Cell magic (`%%name`), line magic (`%name`), or a shell line (`!cmd`),
         * each starting at the first column. A bare `!` stays untouched. */
        fun isMagicLine(line: String): Boolean =
            isCellMagic(line) || isLineMagic(line) || isShellBang(line)

        /**
         * "%%time" matches. "%%", "%% x" and "%%1x" do not.
         */
        internal fun isCellMagic(line: String): Boolean =
            line.startsWith("%%") && line.drop(2).firstOrNull()?.isLetter() == true

        /**
         * "%time" matches. "% x" and "%1" do not, and "%%x" is left to `isCellMagic`. Leading
         * whitespace never matches, because every check anchors at column 0.
         */
        internal fun isLineMagic(line: String): Boolean =
            line.startsWith("%") && !line.startsWith("%%") &&
                line.drop(1).firstOrNull()?.isLetter() == true

        /**
         * "!ls" and "!  x" match. "!" and "!   " do not.
         */
        internal fun isShellBang(line: String): Boolean =
            line.startsWith("!") && line.drop(1).isNotBlank()

        /** Text attributes for magic lines; defaults to the static-method color. */
        val MAGIC_LINE_ATTRIBUTES: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                "OPENIDE_JUPYTER_MAGIC_LINE",
                DefaultLanguageHighlighterColors.STATIC_METHOD,
            )
    }
}
