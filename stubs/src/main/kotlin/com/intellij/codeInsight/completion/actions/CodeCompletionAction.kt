// Stand-in for the IntelliJ Platform: Code › Code Completion › Basic (`CodeCompletion`) at the caret of the editor.
package com.intellij.codeInsight.completion.actions

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

class CodeCompletionAction : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.EDITOR) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        CodeCompletionHandlerBase().invokeCompletion(e.project ?: return, e.getData(CommonDataKeys.EDITOR) ?: return)
    }
}
