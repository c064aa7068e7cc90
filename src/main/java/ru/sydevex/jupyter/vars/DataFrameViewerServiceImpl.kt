/*
 * Answers viewer requests for a notebook file by looking up that file's kernel session, and opens
 * the table dialog only while that session exists and is alive.
 */
package ru.sydevex.jupyter.vars

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.output.DataFrameViewerService

/** Адаптер: [DataFrameViewerService] поверх [KernelManager] + [DataViewerDialog]. */
class DataFrameViewerServiceImpl : DataFrameViewerService {

    override fun hasLiveKernel(project: Project, originalFile: VirtualFile): Boolean =
        KernelManager.getInstance(project).get(originalFile)?.isAlive == true

    override fun openViewer(project: Project, originalFile: VirtualFile, outputCacheRef: String) {
        // Both a missing and a dead session end the call silently, with no dialog and no error.
        val session = KernelManager.getInstance(project).get(originalFile) ?: return
        if (!session.isAlive) return
        DataViewerDialog(project, session, outputCacheRef).show()
    }
}
