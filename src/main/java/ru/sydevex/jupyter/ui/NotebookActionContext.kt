package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.license.JupyterLicense

/** Resolves the project / notebook / real file for a notebook-editor context-menu action. */
object NotebookActionContext {

    /**
     * Returns the notebook context for [e], or null when the action should hide/disable:
     * no license, not a light notebook editor, or the backing file can't be found.
     */
    fun resolve(e: AnActionEvent): Ctx? {
        if (!JupyterLicense.isActive()) return null
        val project = e.project ?: return null
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return null
        // Only a light in-memory editor file qualifies, so the action hides when the real file is
        // open in a plain editor.
        val light = editor.virtualFile as? LightVirtualFile ?: return null
        // Without the link back to the original file there is nothing to act on, so the action
        // hides too.
        val real = light.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return null
        return Ctx(e, project, light, real)
    }

    /**
     * A standard local Python-kernel spec launched with the project's resolved interpreter.
     * Null if no Python interpreter is configured.
     */
    fun defaultKernelSpec(project: Project): KernelSpec? {
        val python = PythonInterpreterResolver.resolve(project) ?: return null
        // "{connection_file}" is passed as a literal placeholder; nothing here fills it in.
        return KernelSpec("python3", "Python 3", "python",
            listOf(python, "-m", "ipykernel_launcher", "-f", "{connection_file}"), emptyMap(), "")
    }

    data class Ctx(val e: AnActionEvent, val project: Project,
                   val lightFile: LightVirtualFile, val originalFile: VirtualFile)
}
