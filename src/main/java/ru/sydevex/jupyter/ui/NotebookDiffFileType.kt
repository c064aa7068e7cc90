package ru.sydevex.jupyter.ui

import com.intellij.openapi.fileTypes.LanguageFileType

import javax.swing.Icon

/**
 * File type for the in-memory notebook-diff preview documents. It is bound to [NotebookDiffLanguage]
 * so that [NotebookDiffSyntaxHighlighterFactory] highlights each cell as Python or Markdown.
 */
object NotebookDiffFileType : LanguageFileType(NotebookDiffLanguage) {
    /**
     * The name identifies this type among registered file types, so it must stay unique and
     * stable.
     */
    override fun getName(): String = "OpenIDE Jupyter Notebook Diff"
    override fun getDescription(): String = "Jupyter notebook diff preview (per-cell Python + Markdown highlighting)"
    override fun getDefaultExtension(): String = ""
    override fun getIcon(): Icon? = null
}
