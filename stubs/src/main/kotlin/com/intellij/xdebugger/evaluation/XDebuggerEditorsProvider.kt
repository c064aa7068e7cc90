// Stand-in for the XDebugger API: the file type and documents of the editors for debugger expressions.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition

abstract class XDebuggerEditorsProvider {
    abstract fun getFileType(): FileType

    abstract fun createDocument(project: Project, expression: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document
}
