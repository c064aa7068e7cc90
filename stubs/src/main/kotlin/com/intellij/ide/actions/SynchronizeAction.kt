// Stand-in for the IntelliJ Platform: File › Reload All from Disk (`Synchronize`): the VFS refresh finds files changed on disk.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.LocalFileSystem

class SynchronizeAction : AnAction() {
    /**
     * Unlike the platform, open documents are not saved first.
     */
    override fun actionPerformed(e: AnActionEvent) = LocalFileSystem.getInstance().refresh(false)
}
