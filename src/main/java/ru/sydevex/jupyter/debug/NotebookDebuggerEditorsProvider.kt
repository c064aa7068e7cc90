/*
 * Sets up the debugger's expression editors so that every expression is edited as plain text,
 * whatever language the kernel runs.
 */
package ru.sydevex.jupyter.debug

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

/**
 * Provides plain-text editors for debugger expressions.
 */
class NotebookDebuggerEditorsProvider : XDebuggerEditorsProvider() {
    override fun getFileType(): FileType = PlainTextFileType.INSTANCE

    override fun createDocument(
        project: Project,
        expression: XExpression,
        sourcePosition: XSourcePosition?,
        mode: EvaluationMode,
    ): Document {
        // The document holds only the expression's text; the source position and evaluation mode
        // are ignored, so the editor content is the same wherever evaluation starts.
        return EditorFactory.getInstance().createDocument(expression.expression)
    }
}
