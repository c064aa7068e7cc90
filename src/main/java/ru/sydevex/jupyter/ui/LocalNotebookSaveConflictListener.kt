package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver

/**
 * Asks [LocalNotebookSync] to check a local notebook whose save [AtomicNotebookSaver] refused.
 */
class LocalNotebookSaveConflictListener(private val project: Project) : AtomicNotebookSaver.SaveConflictListener {

    override fun saveRefused(file: VirtualFile) {
        // A refused save can be reported after the project closes; then nothing is checked.
        if (project.isDisposed) return
        LocalNotebookSync.getInstance(project).check(file)
    }
}
