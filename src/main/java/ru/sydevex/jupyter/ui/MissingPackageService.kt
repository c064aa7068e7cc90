package ru.sydevex.jupyter.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Project-wide stash of the last missing package per notebook: notebook URL → the top-level module a
 * failed cell couldn't import (e.g. `cv2`). Read by [MissingPackageEditorBanner] to render the Install
 * banner, and cleared when the package's install succeeds or the banner is dismissed.
 */
@Service(Service.Level.PROJECT)
class MissingPackageService {

    /**
     * Keyed by file URL. The concurrent map lets set, get and clear be called from any thread
     * without locking.
     */
    private val byFile = ConcurrentHashMap<String, String>()

    /**
     * Record that [file]'s last run failed on missing [module]. Returns `true` iff this changed the
     * stashed module (added or switched), and `false` when the module is unchanged.
     */
    fun set(file: VirtualFile, module: String): Boolean = byFile.put(file.url, module) != module

    /**
     * Null when nothing is stashed for this file, which hides the banner.
     */
    fun get(file: VirtualFile): String? = byFile[file.url]

    /** @return `true` if there was something to clear. */
    fun clear(file: VirtualFile): Boolean = byFile.remove(file.url) != null

    companion object {
        fun getInstance(project: Project): MissingPackageService = project.service<MissingPackageService>()
    }
}
