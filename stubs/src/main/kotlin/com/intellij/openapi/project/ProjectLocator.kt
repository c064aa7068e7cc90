// Stand-in for the IntelliJ Platform: which open project a file belongs to.
package com.intellij.openapi.project

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile

class ProjectLocator private constructor() {
    /** The open project whose folder holds [file], else one that has it open in an editor; null when none. */
    fun guessProjectForFile(file: VirtualFile): Project? {
        val projects = ProjectManager.getInstance().openProjects.filter { !it.isDisposed }
        // Only the base path decides here, not the content roots IntelliJ checks.
        return projects.firstOrNull { p -> p.basePath?.let { file.path == it || file.path.startsWith("$it/") } == true }
            ?: projects.firstOrNull { FileEditorManager.getInstance(it).isFileOpen(file) }
    }

    companion object {
        private val instance = ProjectLocator()

        @JvmStatic
        fun getInstance(): ProjectLocator = instance
    }
}
