package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.remote.RemoteKernelManager

/**
 * Asks for confirmation before restarting an open remote kernel that this notebook
 * did not start, since restarting clears its state for every connected client.
 * Returns true when the action can proceed.
 */
fun confirmSharedKernelRestart(project: Project, originalFile: VirtualFile, title: String): Boolean {
    val conn = RemoteKernelManager.getInstance(project).get(originalFile.url)
    // No connection, a closed connection, or a kernel this notebook owns all go ahead without
    // asking. Otherwise, Cancel or closing the dialog returns false.
    if (conn?.isOpen == true && !conn.ownsKernel) {
        return Messages.showOkCancelDialog(
            project,
            "This remote kernel was started outside this notebook. " +
                "Restarting it clears its state for every client connected to it.",
            title, "Restart", Messages.getCancelButton(), Messages.getWarningIcon(),
        ) == Messages.OK
    }
    return true
}
