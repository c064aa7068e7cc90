/*
 * Models the welcome screen as an empty, read-only in-memory file that reports its own file system
 * and an optional parent directory; the companion builds the path under which
 * WelcomeScreenFileSystem resolves it.
 */
package ru.sydevex.welcome.screen.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.testFramework.LightVirtualFile

class WelcomeScreenFile(private val parentFile: VirtualFile? = null) :
    LightVirtualFile(NAME, WelcomeScreenFileType.INSTANCE, "") {
    override fun getParent(): VirtualFile? = parentFile
    override fun isWritable(): Boolean = false
    override fun getFileSystem(): VirtualFileSystem =
        WelcomeScreenFileSystem.getInstance()

    companion object {
        val NAME = "Welcome"

        fun getPath(project: Project): String {
            // When no project directory can be guessed, the path becomes "./Welcome".
            val projectDirPath = ProjectUtil.guessProjectDir(project)?.path ?: "."
            return "$projectDirPath/$NAME"
        }
    }
}
