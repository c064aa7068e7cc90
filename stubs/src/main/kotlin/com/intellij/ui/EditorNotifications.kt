// Stand-in for the IntelliJ Platform: the banners of a project's open editors, collected from the editorNotificationProvider extensions.
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

@Service(Service.Level.PROJECT)
class EditorNotifications(private val project: Project) {
    private val panels = ConcurrentHashMap<FileEditor, List<JComponent>>()

    /** The banners now shown above [editor]. */
    fun getNotificationPanels(editor: FileEditor): List<JComponent> = panels[editor] ?: emptyList()

    /** Asks every provider again for the editors of [file]; prints each banner shown. */
    fun updateNotifications(file: VirtualFile) {
        for (editor in FileEditorManager.getInstance(project).getEditors(file)) {
            val shown = EP.extensionList.mapNotNull { it.collectNotificationData(project, file)?.apply(editor) }
            panels[editor] = shown
            shown.forEach { println("editor banner on ${file.name}: $it") }
        }
    }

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
