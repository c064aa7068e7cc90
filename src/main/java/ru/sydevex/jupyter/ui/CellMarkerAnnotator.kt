package ru.sydevex.jupyter.ui

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.testFramework.LightVirtualFile

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * Highlights `#%%`, `#%% md`, and `#%% raw` cell-marker comments in the LightVirtualFile copy of
 * a notebook.
 *
 * Only comments in `LightVirtualFile`s that carry [NotebookDocumentBinding.ORIGINAL_FILE_KEY]
 * are touched, so `#%%` comments in ordinary Python files stay as they are.
 */
class CellMarkerAnnotator : Annotator {

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        if (element !is PsiComment) return
        val vf = element.containingFile?.virtualFile as? LightVirtualFile ?: return
        // Without this key the comment is in an ordinary file, and it is left unannotated.
        if (vf.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == null) return
        // Only surrounding whitespace is ignored. Otherwise the match is exact, so "#%%md" or "#
        // %%" is not a marker.
        val text = element.text.trim()
        if (!isCellMarker(text)) return
        // A silent annotation only colours the range. It adds no message, and INFORMATION severity
        // does not report a problem.
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
            .range(TextRange(element.textRange.startOffset, element.textRange.endOffset))
            .textAttributes(CELL_MARKER_ATTRIBUTES)
            .create()
    }

    private fun isCellMarker(line: String): Boolean = line == "#%%" || line == "#%% md" || line == "#%% raw"

    companion object {
        /** Falls back to the metadata colors. */
        val CELL_MARKER_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            "OPENIDE_JUPYTER_CELL_MARKER",
            DefaultLanguageHighlighterColors.METADATA,
        )
    }
}
