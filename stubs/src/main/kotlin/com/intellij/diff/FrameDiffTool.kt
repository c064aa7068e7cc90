// Stand-in for the IntelliJ Platform: a diff tool that shows its request in a component.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface FrameDiffTool : DiffTool {
    fun createComponent(context: DiffContext, request: DiffRequest): DiffViewer

    interface DiffViewer : Disposable {
        fun getComponent(): JComponent

        fun getPreferredFocusedComponent(): JComponent?
    }
}
