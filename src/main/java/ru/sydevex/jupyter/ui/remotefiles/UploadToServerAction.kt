/*
 * Context action on a remote file. It is visible only for non-directory files with cached content
 * and is disabled while an upload runs. A conflicted file is routed to the sync banner instead of
 * being uploaded.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import ru.sydevex.jupyter.remote.UploadState

/** Uploads the selected remote file to its Jupyter server, or shows the sync banner on a conflict. */
class UploadToServerAction : AnAction(), DumbAware {
    /**
     * update only reads file state, so it runs on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val file = RemoteFileTransfers.remoteFileOf(e.getData(CommonDataKeys.VIRTUAL_FILE))
        // Files without cached content stay hidden, since there is nothing local to send.
        val uploadable = e.project != null && file != null && !file.isDirectory && file.cachedContent != null
        e.presentation.isVisible = uploadable
        e.presentation.isEnabled = uploadable && file?.uploadState !is UploadState.Uploading
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val file = RemoteFileTransfers.remoteFileOf(e.getData(CommonDataKeys.VIRTUAL_FILE)) ?: return
        // A conflicted file is not uploaded over; the banner is shown instead.
        if (file.uploadState is UploadState.Conflict) {
            RemoteFileTransfers.getInstance(project).showSyncBanner(file)
        } else {
            RemoteFileTransfers.getInstance(project).upload(file)
        }
    }
}
