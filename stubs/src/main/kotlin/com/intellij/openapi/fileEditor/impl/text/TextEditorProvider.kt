// Stand-in for the IntelliJ Platform: the plain text editor (the default one for any file that is not binary).
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

open class TextEditorProvider : FileEditorProvider, DumbAware {
    override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory && !file.fileType.isBinary

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val document = FileDocumentManager.getInstance().getDocument(file)
            ?: EditorFactory.getInstance().createDocument("").also { it.setReadOnly(true) }
        return TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project, file, false))
    }

    override fun getEditorTypeId(): String = "text-editor"

    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE

    companion object {
        @JvmStatic
        fun getInstance(): TextEditorProvider =
            ApplicationManager.getApplication().getService(TextEditorProvider::class.java)
    }
}

class TextEditorImpl(private val file: VirtualFile, private val editor: Editor) : UserDataHolderBase(), TextEditor {
    override fun getEditor(): Editor = editor
    override fun getFile(): VirtualFile = file
    override fun getComponent(): JComponent = editor.component
    override fun getPreferredFocusedComponent(): JComponent = editor.contentComponent
    override fun getName(): String = "Text"
    /**
     * The state is ignored, whereas the platform's text editor restores caret, selection and
     * scroll position from a TextEditorState.
     */
    override fun setState(state: FileEditorState) {}
    override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(editor.document)
    override fun isValid(): Boolean = file.isValid
    /**
     * No listener is kept here, while the platform's text editor fires property changes when its
     * modified state changes.
     */
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun dispose() {
        if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor)
    }
}
