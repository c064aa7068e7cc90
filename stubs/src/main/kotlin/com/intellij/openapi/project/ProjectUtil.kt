// Stand-in for the IntelliJ Platform: helpers about a project's place on disk.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
    /** The project's folder; null for the default project or a folder that is gone. */
    @JvmStatic
    fun guessProjectDir(project: Project): VirtualFile? =
        if (project.isDefault) null else project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}
