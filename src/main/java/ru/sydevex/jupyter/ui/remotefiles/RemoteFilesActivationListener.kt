package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.IdeFrame
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile

/**
 * When the IDE window regains focus, open remote files are synced with their server copies.
 */
internal class RemoteFilesActivationListener : ApplicationActivationListener {

    override fun applicationActivated(ideFrame: IdeFrame) {
        // A frame without a project has nothing to sync.
        val project = ideFrame.project ?: return
        if (project.isDisposed) return
        // When no remote file is open, regaining focus triggers no sync.
        if (FileEditorManager.getInstance(project).openFiles.none { it is RemoteJupyterVirtualFile }) return
        RemoteFileTransfers.getInstance(project).syncOpenFiles()
    }
}
