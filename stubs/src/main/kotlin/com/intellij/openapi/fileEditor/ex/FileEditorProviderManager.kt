// Stand-in for the IntelliJ Platform: the file editor providers that accept a file.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorProviderManager private constructor() {
    /** The providers that would open [file], in the order their editors are shown; empty when none accepts it. */
    fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
        (FileEditorManager.getInstance(project) as FileEditorManagerImpl).providersFor(file).filter { it.accept(project, file) }

    companion object {
        private val instance = FileEditorProviderManager()

        @JvmStatic
        fun getInstance(): FileEditorProviderManager = instance
    }
}
