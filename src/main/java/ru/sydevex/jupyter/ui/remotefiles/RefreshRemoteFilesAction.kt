package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile

/**
 * Re-reads from the Jupyter server the listing of the remote directory the selection belongs to,
 * or, for a selected remote file that isn't a directory, just that file.
 */
internal class RefreshRemoteFilesAction : AnAction(), DumbAware {

    /**
     * update() reads only the data context and the selected file's parent, so it runs on a
     * background thread rather than the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null && target(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) as? RemoteJupyterVirtualFile
        // A plain remote file is re-read on its own instead of reloading its parent directory's
        // whole listing.
        if (file != null && !file.isDirectory) {
            RemoteFileTransfers.getInstance(project).refreshFromServer(file)
        } else {
            val dir = target(e) ?: return
            RemoteServerFiles.getInstance(project).refresh(dir)
        }
    }

    /** The remote directory the selection refers to, if any. */
    private fun target(e: AnActionEvent): RemoteJupyterVirtualFile? {
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) as? RemoteJupyterVirtualFile ?: return null
        // For a file this is its parent, and null when that parent isn't remote, which hides and
        // disables the action.
        return if (file.isDirectory) file else file.parent as? RemoteJupyterVirtualFile
    }
}
