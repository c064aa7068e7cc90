// Stand-in for the IntelliJ Platform: a project's editor tabs. A file opens with every registered fileEditorProvider
// that accepts it (by policy), else with the plain text editor.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerImpl(private val project: Project) : FileEditorManager(), Disposable {
    private class Tab(val file: VirtualFile, val editors: List<Pair<FileEditorProvider, FileEditor>>)

    private val tabs = LinkedHashMap<VirtualFile, Tab>()
    @Volatile private var selected: VirtualFile? = null

    private fun publisher() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    /** The providers for [file], in the order their editors are shown. */
    fun providersFor(file: VirtualFile): List<FileEditorProvider> {
        val accepted = PROVIDERS.extensionList.filter { runCatching { it.accept(project, file) }.getOrDefault(false) }
        accepted.firstOrNull { it.policy == FileEditorPolicy.HIDE_OTHER_EDITORS }?.let { return listOf(it) }
        val text = TextEditorProvider.getInstance()
        val default = if (accepted.any { it.policy == FileEditorPolicy.HIDE_DEFAULT_EDITOR } || accepted.any { it is TextEditorProvider }) emptyList() else listOf(text)
        return accepted.filter { it.policy == FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR } + default +
            accepted.filter { it.policy != FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR }
    }

    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        val tab = synchronized(this) { tabs[file] } ?: run {
            val created = providersFor(file).map { it to it.createEditor(project, file) }
            Tab(file, created).also {
                synchronized(this) { tabs[file] = it }
                publisher().fileOpened(this, file)
            }
        }
        select(file)
        return tab.editors.map { it.second }.toTypedArray()
    }

    private fun select(file: VirtualFile?) {
        val old = selected
        if (old == file) return
        val oldEditor = old?.let { getSelectedEditor(it) }
        selected = file
        oldEditor?.deselectNotify()
        val newEditor = file?.let { getSelectedEditor(it) }
        newEditor?.selectNotify()
        publisher().selectionChanged(FileEditorManagerEvent(this, old, oldEditor, file, newEditor))
    }

    override fun closeFile(file: VirtualFile) {
        val tab = synchronized(this) { tabs.remove(file) } ?: return
        if (selected == file) select(synchronized(this) { tabs.keys.lastOrNull() })
        for ((provider, editor) in tab.editors) provider.disposeEditor(editor)
        publisher().fileClosed(this, file)
    }

    override fun getOpenFiles(): Array<VirtualFile> = synchronized(this) { tabs.keys.toTypedArray() }
    override fun isFileOpen(file: VirtualFile): Boolean = synchronized(this) { file in tabs }
    override fun getSelectedFiles(): Array<VirtualFile> = listOfNotNull(selected).toTypedArray()
    override fun getSelectedEditor(): FileEditor? = selected?.let { getSelectedEditor(it) }
    /**
     * This is always the tab's first editor, while in the IntelliJ Platform it is whichever editor
     * of that file's tab was last selected.
     */
    override fun getSelectedEditor(file: VirtualFile): FileEditor? = synchronized(this) { tabs[file] }?.editors?.firstOrNull()?.second
    override fun getSelectedTextEditor(): Editor? = (selectedEditor as? TextEditor)?.editor
    override fun getEditors(file: VirtualFile): Array<FileEditor> = synchronized(this) { tabs[file] }?.editors?.map { it.second }?.toTypedArray() ?: emptyArray()
    override fun getAllEditors(): Array<FileEditor> = synchronized(this) { tabs.values.flatMap { t -> t.editors.map { it.second } } }.toTypedArray()
    override fun getProject(): Project = project

    override fun dispose() {
        for (f in openFiles) closeFile(f)
    }

    companion object {
        private val PROVIDERS = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
    }
}
