/*
 * Shows a wrapped text editor as one panel, with a toolbar above the editor's own component, and
 * passes the rest of the TextEditor contract through to that editor by Kotlin delegation. Only the
 * returned component, the preferred focus target and the reported file differ from the wrapped
 * editor. The panel is built once, when the wrapper is created, so the toolbar and editor
 * component stay fixed for its lifetime.
 */
package ru.sydevex.jupyter.ui

import com.intellij.codeHighlighting.BackgroundEditorHighlighter
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.platform.CellModeController

class NotebookEditorWithToolbar(
    private val delegate: TextEditor,
    toolbar: JComponent
) : TextEditor by delegate {

    /**
     * BorderLayout gives the toolbar in NORTH its preferred height and lets the editor in CENTER
     * fill the rest; adding the editor component here moves it out of any earlier Swing parent.
     */
    private val rootPanel = JPanel(BorderLayout()).apply {
        add(toolbar, BorderLayout.NORTH)
        add(delegate.component, BorderLayout.CENTER)
    }

    override fun getComponent(): JComponent = rootPanel

    override fun getPreferredFocusedComponent(): JComponent? {
        val controller = CellModeController.get(delegate.editor)
        // A missing controller or one not yet focused gives null, so no focus target is offered.
        return if (controller?.hasBeenFocused == true) delegate.preferredFocusedComponent else null
    }

    /**
     * Expose the ORIGINAL user-facing ipynb file, NOT the backing
     * sentinel `<notebook>` file, so recent files, open tabs, file history
     * and persistence keys use the path the user opened.
     */
    override fun getFile(): VirtualFile =
        delegate.file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
            ?: delegate.file

    override fun getState(level: FileEditorStateLevel): FileEditorState =
        delegate.getState(level)

    override fun setState(state: FileEditorState, exactState: Boolean) =
        delegate.setState(state, exactState)

    override fun selectNotify() = delegate.selectNotify()

    override fun deselectNotify() = delegate.deselectNotify()

    override fun getBackgroundHighlighter(): BackgroundEditorHighlighter? = 
        delegate.backgroundHighlighter

    override fun getCurrentLocation(): FileEditorLocation? = 
        delegate.currentLocation

    override fun getStructureViewBuilder(): StructureViewBuilder? = 
        delegate.structureViewBuilder

    override fun getFilesToRefresh(): List<VirtualFile> = 
        delegate.filesToRefresh
    
    /**
     * Tab actions come only from the wrapped editor.
     */
    override fun getTabActions(): ActionGroup? = 
        delegate.tabActions
}
