package ru.sydevex.jupyter.script

import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.python.PyCellUtil

import ru.sydevex.jupyter.license.JupyterLicense

/**
 * Shows a "Run Code Cell in Console" gutter marker on every Python code cell,
 * backed by the `openide.jupyter.script.runCell` action.
 */
class PyCellRunLineMarkerContributor : RunLineMarkerContributor(), DumbAware {

    override fun producesAllPossibleConfigurations(file: PsiFile): Boolean = false

    override fun getInfo(element: PsiElement): Info? {
        // The cell check comes first, since this runs for many elements.
        if (!PyCellUtil.isBlockCell(element)) return null
        if (!JupyterLicense.isActive()) return null
        // Skip elements whose top-level file is an in-memory light file.
        val injector = InjectedLanguageManager.getInstance(element.project)
        // A null top-level file or virtual file counts as a host file here.
        val isHostFile = injector.getTopLevelFile(element)?.virtualFile !is LightVirtualFile
        if (!isHostFile) return null

        // If the action is not registered, no marker is shown.
        val action = ActionManager.getInstance().getAction("openide.jupyter.script.runCell") ?: return null
        return Info(
            AllIcons.Actions.Execute,
            arrayOf(action),
            { "Run Code Cell in Console" },
        )
    }
}
