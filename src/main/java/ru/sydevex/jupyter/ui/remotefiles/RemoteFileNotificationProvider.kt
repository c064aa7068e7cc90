/*
 * Decides whether an opened remote file needs a warning banner and builds it. It also covers
 * editor files tied to a remote file through the original-file key. collectNotificationData works
 * out the state once and returns null when no banner applies; otherwise it returns a factory that
 * makes one panel for each editor. The banner links call RemoteFileTransfers, which changes the
 * file's state and asks EditorNotifications to collect the banners again.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent
import ru.sydevex.jupyter.remote.UploadState
import ru.sydevex.jupyter.settings.JupyterServersSettings

/**
 * Shows a banner on top of an opened remote file that has something going on with it: the upload
 * failed or is pending, the file changed on the server, there is a conflict, or it is read-only there.
 * Offers the matching actions (retry, upload, overwrite, reload, discard).
 */
internal class RemoteFileNotificationProvider : EditorNotificationProvider, DumbAware {

    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
        val virtualFile = RemoteFileTransfers.remoteFileOf(file) ?: return null
        // The server name falls back to "the server" when the file's server id is no longer in the
        // settings.
        val serverName = JupyterServersSettings.getInstance(project)
            .servers.find { it.id == virtualFile.serverId }?.name ?: "the server"
        // A file counts as read-only only when its model is known and says so; with no model it is
        // treated as writable.
        val readOnly = virtualFile.model?.writable == false
        val upload = virtualFile.uploadState
        // A dismissed banner is not shown again for server changes or conflicts.
        val unseenServerChange = virtualFile.changedOnServer && upload == UploadState.Clean &&
            !virtualFile.syncBannerDismissed
        val conflict = upload is UploadState.Conflict && !virtualFile.syncBannerDismissed
        // No pending-upload banner while the upload is waiting.
        val pendingPrompt = upload is UploadState.Pending &&
            !RemoteFileTransfers.getInstance(project).isUploadWaiting(virtualFile)
        // A failed upload gets a banner even after the banner was dismissed, because dismissal
        // only hides server changes and conflicts.
        if (!readOnly && !unseenServerChange && !conflict && !pendingPrompt && upload !is UploadState.Failed) {
            return null
        }
        return Function { fileEditor ->
            val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)
            // The order of branches sets the priority, and one banner shows only one case. For
            // example, a read-only file whose upload failed shows "Read-only on …" and no Retry
            // link.
            when {
                conflict -> {
                    // The cast holds because conflict is only true for a Conflict state. With the
                    // message "changed on the server since it was opened", the text reads "Not
                    // uploaded — a.ipynb was changed on the server since it was opened."
                    panel.text = "Not uploaded — ${virtualFile.name} was ${(upload as UploadState.Conflict).message}."
                    panel.createActionLabel("Overwrite Server") {
                        RemoteFileTransfers.getInstance(project).overwriteServer(virtualFile)
                    }
                    panel.createActionLabel("Reload from Server") {
                        RemoteFileTransfers.getInstance(project).discardAndReload(virtualFile)
                    }
                    panel.createActionLabel("Cancel") {
                        RemoteFileTransfers.getInstance(project).dismissSyncBanner(virtualFile)
                    }
                }
                unseenServerChange -> {
                    panel.text = "Changed on $serverName since it was opened."
                    panel.createActionLabel("Reload") {
                        RemoteFileTransfers.getInstance(project).reloadNotebookFromServer(virtualFile)
                    }
                    panel.createActionLabel("Cancel") {
                        RemoteFileTransfers.getInstance(project).dismissSyncBanner(virtualFile)
                    }
                    // A server change on a read-only file keeps its Reload and Cancel links and
                    // adds the read-only note to its text.
                    if (readOnly) panel.text += " Read-only there."
                }
                // Reached by a conflict whose banner was dismissed: no banner is shown, even when
                // the file is read-only.
                upload is UploadState.Conflict -> return@Function null
                readOnly -> panel.text = "Read-only on $serverName."
                upload is UploadState.Failed -> {
                    panel.text = "Not uploaded to $serverName: ${upload.message}"
                    panel.createActionLabel("Retry") { RemoteFileTransfers.getInstance(project).upload(virtualFile) }
                }
                !pendingPrompt -> return@Function null
                else -> {
                    // A pending upload that is not waiting for idle: the bytes are saved in the
                    // IDE only, so the user can either upload them or reload the server copy.
                    panel.text = "Saved in the IDE — not uploaded to $serverName yet."
                    panel.createActionLabel("Upload to Server") {
                        RemoteFileTransfers.getInstance(project).upload(virtualFile)
                    }
                    panel.createActionLabel("Discard IDE Changes") {
                        RemoteFileTransfers.getInstance(project).discardAndReload(virtualFile)
                    }
                }
            }
            panel
        }
    }
}
