/*
 * Serves welcome files from a read-only temporary file system under its own protocol, keeping one
 * instance per parent directory path. getFile builds a path with WelcomeScreenFile.getPath and
 * resolves it here, so repeated calls for one project return the same cached object.
 */
package ru.sydevex.welcome.screen.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.ex.temp.TempFileSystem
import java.nio.file.Path

class WelcomeScreenFileSystem : TempFileSystem() {
    private val files: MutableMap<String, WelcomeScreenFile> = mutableMapOf()

    override fun getProtocol(): String =
        PROTOCOL

    // Welcome files are cached by the path of their parent directory
    override fun findFileByPath(path: String): WelcomeScreenFile? =
        files[path.substringBeforeLast('/')] ?: if (path.endsWith(WelcomeScreenFile.NAME)) {
            // For "/work/app/Welcome", both the cache key and the parent lookup use "/work/app".
            // The cache is checked before the name suffix. The parent stays null unless the VFS
            // already knows that directory, because refresh is false.
            WelcomeScreenFile(VfsUtil.findFile(Path.of(path.substringBeforeLast('/')), false)).also {
                files[path.substringBeforeLast('/')] = it
            }
        } else {
            null
        }


    override fun isWritable(file: VirtualFile): Boolean = false

    override fun isReadOnly(): Boolean = true

    companion object {
        const val PROTOCOL = "openide-welcome-fs"
        fun getInstance(): VirtualFileSystem =
            VirtualFileManager.getInstance().getFileSystem(PROTOCOL)

        fun getFile(project: Project): VirtualFile? =
            getInstance().findFileByPath(WelcomeScreenFile.getPath(project))
    }
}
