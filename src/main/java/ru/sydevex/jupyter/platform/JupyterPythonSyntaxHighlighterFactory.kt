/*
 * Returns a cell syntax highlighter fixed to the default Python language level.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.psi.LanguageLevel

/**
 * Provides [JupyterCellSyntaxHighlighter] for the default Python language level.
 */
class JupyterPythonSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter {
        // The project and file are not consulted, so every call uses the same level.
        val level = LanguageLevel.getDefault()
        return JupyterCellSyntaxHighlighter(level)
    }
}
