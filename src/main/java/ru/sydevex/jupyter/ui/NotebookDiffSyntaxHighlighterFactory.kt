/*
 * Supplies the diff highlighter at the default Python language level, whatever the project or
 * file.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.psi.LanguageLevel

/** Provides a [NotebookDiffSyntaxHighlighter] at the default Python language level. */
class NotebookDiffSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    /**
     * Returns a new highlighter instance on every call.
     */
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter =
        NotebookDiffSyntaxHighlighter(LanguageLevel.getDefault())
}
