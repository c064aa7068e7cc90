package ru.sydevex.jupyter.output

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Application service that opens a data-frame viewer for a notebook.
 * Resolved via ApplicationManager at call time.
 */
interface DataFrameViewerService {
    fun hasLiveKernel(project: Project, originalFile: VirtualFile): Boolean

    /** @param outputCacheRef reference id of the cached output to show in the viewer. */
    fun openViewer(project: Project, originalFile: VirtualFile, outputCacheRef: String)

    companion object {
        // Looked up on every call rather than stored, so callers always get the instance the
        // running application currently provides.
        fun getInstance(): DataFrameViewerService =
            ApplicationManager.getApplication().getService(DataFrameViewerService::class.java)
    }
}
