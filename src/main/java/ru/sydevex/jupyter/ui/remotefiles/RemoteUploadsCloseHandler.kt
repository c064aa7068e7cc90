/*
 * Runs before the project closes and first flushes any uploads still waiting. If some of them
 * fail, it lists those files and blocks the close unless the user chooses Close Anyway.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseHandler
import com.intellij.openapi.ui.Messages

/**
 * Warns before the project closes with remote files that never reached their Jupyter server.
 */
class RemoteUploadsCloseHandler : ProjectCloseHandler {

    override fun canClose(project: Project): Boolean {
        // A disposed project has nothing to flush, so the close is allowed.
        if (project.isDisposed) return true
        val failed = RemoteFileTransfers.getInstance(project).flushWaitingUploads()
        if (failed.isEmpty()) return true
        val choice = Messages.showYesNoDialog(
            project,
            "These files were not uploaded to their Jupyter server:\n" +
                failed.joinToString("\n") +
                "\n\nTheir changes are kept only in the IDE and will be lost when the project closes. Close anyway?",
            "Files Not Uploaded",
            "Close Anyway",
            "Don't Close",
            Messages.getWarningIcon(),
        )
        // Only the Close Anyway button lets the close go ahead; the other answer keeps the project
        // open.
        return choice == Messages.YES
    }
}
