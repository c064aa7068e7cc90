/*
 * Attaches cell decorations to qualifying editors once per project at startup. `execute` registers
 * an editor-creation listener whose lifetime is bound to the project's `PyCellSupport` disposable,
 * then on the UI thread sweeps the editors that are already open. Both paths go through
 * `maybeInstall`. It filters by license, editor implementation, owning project, editor kind and
 * file type. It then flags the editor with user data so each editor receives at most one
 * controller.
 */
package ru.sydevex.jupyter.script

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key

import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.ui.NotebookDiffFileType

/**
 * Installs [PyCellDecorationController] on every main or diff editor of this
 * project that shows a `.py` file or a notebook diff, both for editors
 * created later and for those already open.
 */
class PyCellEditorInstaller : ProjectActivity {

    override suspend fun execute(project: Project) {
        val support = project.getService(PyCellSupport::class.java)
        val factory = EditorFactory.getInstance()
        factory.addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorCreated(event: EditorFactoryEvent) {
                maybeInstall(event.editor, project)
            }
        }, support)

        // Editors created after listener registration but before this sweep can reach maybeInstall
        // twice; the INSTALLED_KEY check makes the second call a no-op.
        ApplicationManager.getApplication().invokeLater {
            for (editor in factory.allEditors) maybeInstall(editor, project)
        }
    }

    private fun maybeInstall(editor: Editor, project: Project) {
        if (!JupyterLicense.isActive()) return
        if (editor !is EditorImpl) return
        if (editor.project != project) return

        val kind = editor.editorKind
        if (kind != EditorKind.MAIN_EDITOR && kind != EditorKind.DIFF) return

        // When the editor has no virtual file, the document's file is used instead; with neither,
        // nothing is installed.
        val file = editor.virtualFile
            ?: FileDocumentManager.getInstance().getFile(editor.document)
            ?: return
        val isPyScript = file.name.endsWith(".py", ignoreCase = true)
        val isNotebookDiff = file.fileType === NotebookDiffFileType
        if (!isPyScript && !isNotebookDiff) return

        if (editor.getUserData(INSTALLED_KEY) == true) return
        editor.putUserData(INSTALLED_KEY, true)

        // Diff editors get only the cell separators; the active-cell strip
        // is drawn in main editors only.
        PyCellDecorationController(editor, decorateActiveCell = kind == EditorKind.MAIN_EDITOR).install()
    }

    companion object {
        private val INSTALLED_KEY: Key<Boolean> = Key.create("openide.jupyter.script.cellDecorationsInstalled")
    }
}
