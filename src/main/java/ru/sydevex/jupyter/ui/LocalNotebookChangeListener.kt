/*
 * Forwards each applied content change of a local .ipynb file open in this project's editors to
 * LocalNotebookSync.check. Other event types, other extensions, non-local files and files that are
 * not open are skipped.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * Passes content changes of open local `.ipynb` files to [LocalNotebookSync] for checking.
 */
class LocalNotebookChangeListener(private val project: Project) : BulkFileListener {

    override fun after(events: List<VFileEvent>) {
        if (project.isDisposed) return
        for (event in events) {
            if (event !is VFileContentChangeEvent) continue
            val file = event.file
            // The extension match ignores case, and a file with no extension gives null, which
            // never equals "ipynb".
            if (!file.extension.equals("ipynb", ignoreCase = true)) continue
            if (!file.isInLocalFileSystem) continue
            if (!FileEditorManager.getInstance(project).isFileOpen(file)) continue
            LocalNotebookSync.getInstance(project).check(file)
        }
    }
}
