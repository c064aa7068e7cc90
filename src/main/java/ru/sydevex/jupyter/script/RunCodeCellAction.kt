/*
 * Runs the cell around a PSI anchor in the Python console. update shows the action only while the
 * license is active and there is a location element or a Python file with an editor and cells.
 * actionPerformed finds the anchor, takes the cell start and its code from PyCellUtil, and sends
 * non-blank code to PyExecuteInConsole.
 */
package ru.sydevex.jupyter.script

import com.intellij.execution.Location
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.jetbrains.python.PyCellUtil
import com.jetbrains.python.actions.PyExecuteInConsole
import com.jetbrains.python.psi.PyFile
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * Sends the `# %%` cell under the context location or under the caret to the Python console via [PyExecuteInConsole].
 */
class RunCodeCellAction : AnAction(), DumbAware {

    /**
     * update runs on a background thread, where PSI reads such as hasCells are allowed.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = isAvailable(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val anchor = resolveAnchorElement(e) ?: return
        val first = PyCellUtil.getCellStart(anchor) ?: return
        val code = PyCellUtil.getCodeInCell(first)
        if (code.isBlank()) return
        val editor = e.getData(CommonDataKeys.EDITOR)
        PyExecuteInConsole.executeCodeInConsole(
            project,
            code,
            editor,
            true,
            false,
            false,
            null,
        )
    }

    private fun isAvailable(e: AnActionEvent): Boolean {
        if (!JupyterLicense.isActive()) return false
        val loc = e.getData(Location.DATA_KEY)
        // A location element alone enables the action; a missing cell start is caught later in
        // actionPerformed.
        if (loc?.psiElement != null) return true
        val file = e.getData(CommonDataKeys.PSI_FILE) as? PyFile ?: return false
        e.getData(CommonDataKeys.EDITOR) ?: return false
        return PyCellUtil.hasCells(file)
    }

    private fun resolveAnchorElement(e: AnActionEvent): PsiElement? {
        e.getData(Location.DATA_KEY)?.psiElement?.let { return it }
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return null
        val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return null
        val offset = editor.caretModel.offset
        // At the end of the file no element is found at the caret offset, so the previous
        // character is tried; coerceAtLeast keeps offset 0 from giving -1.
        return psiFile.findElementAt(offset) ?: psiFile.findElementAt((offset - 1).coerceAtLeast(0))
    }
}
