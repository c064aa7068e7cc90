package ru.sydevex.html

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens files that were given a [HtmlCefEditorModel] by [openEditor] in a JCEF editor tab, in place of any other
 * editor.
 */
class HtmlEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean = file.getUserData(MODEL_KEY) != null

    override fun createEditor(project: Project, file: VirtualFile): FileEditor =
        HtmlCefEditor(file, file.getUserData(MODEL_KEY)!!)

    override fun getEditorTypeId(): String = "openide-html-editor"

    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    companion object {

        private val MODEL_KEY = Key.create<HtmlCefEditorModel>("openide.html.editor.model")

        /**
         * The model stays with the file, so the tab shows it again when the file is reopened.
         */
        fun openEditor(project: Project, model: HtmlCefEditorModel, file: VirtualFile) {
            file.putUserData(MODEL_KEY, model)
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }
}
