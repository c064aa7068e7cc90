// Stand-in for the IntelliJ Platform: the banners of a project's open editors, collected from the editorNotificationProvider extensions.
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

@Service(Service.Level.PROJECT)
class EditorNotifications(private val project: Project) {
    private val shown = ConcurrentHashMap<VirtualFile, List<JComponent>>()

    /** Asks every provider again for the editors of [file]; prints and keeps each banner shown. */
    fun updateNotifications(file: VirtualFile) {
        // Providers are asked at once, on the calling thread, here; the IntelliJ Platform
        // schedules the update and applies the banners later.
        shown[file] = FileEditorManager.getInstance(project).getEditors(file).flatMap { editor ->
            EP.extensionList.mapNotNull { it.collectNotificationData(project, file)?.apply(editor) }
        }.onEach { HostQuestions.out.println("editor banner on ${file.name}: $it") }
    }

    /** The banners shown on the open files. */
    val banners: List<JComponent> get() = FileEditorManager.getInstance(project).openFiles.flatMap { shown[it].orEmpty() }

    fun updateAllNotifications() {
        FileEditorManager.getInstance(project).openFiles.forEach { updateNotifications(it) }
    }

    companion object {
        private val EP = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")

        @JvmStatic
        fun getInstance(project: Project): EditorNotifications = project.getService(EditorNotifications::class.java)

        @JvmStatic
        fun updateAll() {
            ProjectManager.getInstance().openProjects.forEach { getInstance(it).updateAllNotifications() }
        }
    }
}

/** Collects a file's banners when it opens (a `projectListeners` entry of the host's descriptor). */
class EditorNotificationsFileListener(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) = EditorNotifications.getInstance(project).updateNotifications(file)
}
