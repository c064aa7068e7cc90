// Stand-in for the IntelliJ Platform: a source of banners shown above a file's editor.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Function
import javax.swing.JComponent

interface EditorNotificationProvider {
    /** Null when this file gets no banner; else what makes the banner for each of its editors. */
    fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}
