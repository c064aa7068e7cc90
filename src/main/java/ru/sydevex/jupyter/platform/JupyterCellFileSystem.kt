/*
 * Keeps a concurrent map from path to registered cell file and answers every lookup from it.
 * Nothing is read from disk, and refresh does nothing. A file can be found only between register
 * and unregister, and registering another file at the same path replaces it.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.NonPhysicalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Non-physical virtual filesystem under a stable scheme, holding registered cell files by path.
 */
class JupyterCellFileSystem : DeprecatedVirtualFileSystem(), NonPhysicalFileSystem {
    private val files = ConcurrentHashMap<String, VirtualFile>()

    override fun getProtocol(): String = PROTOCOL

    override fun findFileByPath(path: String): VirtualFile? = files[path]

    override fun refresh(asynchronous: Boolean) { }

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = files[path]

    fun register(file: VirtualFile) {
        files[file.path] = file
    }

    fun unregister(file: VirtualFile) {
        // The two-argument remove drops the entry only while it still maps to this exact file, so
        // unregistering a stale file leaves a newer file at that path in place.
        files.remove(file.path, file)
    }

    companion object {
        const val PROTOCOL = "openide-jupyter-cell"

        fun getInstance(): JupyterCellFileSystem =
            VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as JupyterCellFileSystem
    }
}
