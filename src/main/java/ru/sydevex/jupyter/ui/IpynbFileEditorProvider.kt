/*
 * Opens an `.ipynb` file by parsing it into a `Notebook` and showing it as text in a
 * `JupyterPythonLightVirtualFile`. That light file stores the original file and the parsed
 * notebook under `NotebookDocumentBinding` keys, which the save listener later reads to write the
 * notebook back. If the file cannot be read or parsed, the user gets a read-only plain-text editor
 * instead. For a good notebook, the light file is registered with the cell file system and
 * breakpoints, and both registrations are undone when the inner editor is disposed.
 */
package ru.sydevex.jupyter.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import kotlin.text.Charsets
import org.jdom.Element
import ru.sydevex.jupyter.debug.NotebookBreakpoints
import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.IpynbParseException
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookBytes
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.platform.JupyterCellFileSystem
import ru.sydevex.jupyter.platform.JupyterPythonLightVirtualFile
import ru.sydevex.jupyter.platform.NotebookUiInstaller
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.security.NotebookTrustManager
import java.io.IOException

class IpynbFileEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean {
        if (file.isDirectory) return false
        // The extension check is case-sensitive, so a file named `a.IPYNB` is rejected.
        if (file.extension != "ipynb") return false
        if (!JupyterLicense.isActive()) return false
        // In-memory light files are not handled by this editor.
        if (file is LightVirtualFile) return false

        return file.isValid
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // If reading fails, no baseline is recorded and a read-only plain-text editor shows the
        // error; when the exception has no message, its simple class name is shown.
        val bytes: ByteArray = try {
            file.contentsToByteArray()
        } catch (e: IOException) {
            val errLight = LightVirtualFile(
                file.name,
                PlainTextFileType.INSTANCE,
                "Could not read ${file.name}: ${e.message ?: e.javaClass.simpleName}",
            ).also { it.isWritable = false }
            return TextEditorProvider.getInstance().createEditor(project, errLight)
        }
        // Recorded before parsing, so blank and unparseable files get a baseline too.
        AtomicNotebookSaver.recordBaseline(file, bytes)
        // Blank contents become an empty notebook without parsing, so a freshly created empty file
        // still opens as an editable notebook.
        val notebook: Notebook = if (NotebookBytes.isBlank(bytes)) {
            Notebook.empty()
        } else {
            try {
                IpynbJson.parse(bytes)
            } catch (e: IpynbParseException) {
                // An unparseable file is shown as raw UTF-8 text, read-only, and the parse error
                // is attached under `PARSE_ERROR_KEY`, with "unknown parse error" used when the
                // exception has no message.
                val rawLight = LightVirtualFile(
                    file.name,
                    PlainTextFileType.INSTANCE,
                    String(bytes, Charsets.UTF_8),
                ).also {
                    it.isWritable = false
                    it.putUserData(NotebookDocumentBinding.PARSE_ERROR_KEY, e.message ?: "unknown parse error")
                }
                return TextEditorProvider.getInstance().createEditor(project, rawLight)
            }
        }

        // The warning does not block opening; the notebook is still converted to text and edited
        // normally.
        if (VirtualDocument.hasMarkerCollision(notebook)) {
            NotificationGroupManager.getInstance()
                .getNotificationGroup(IpynbDocumentSaveListener.NOTIFICATION_GROUP_ID)
                .createNotification(
                    "Jupyter notebook contains cell-marker text",
                    "${file.name} has a cell whose source contains a line equal to a cell marker (#%%, #%% md, or #%% raw). " +
                    "Editing and saving may split that cell. Avoid a bare marker line inside a string/code fence until lexer-aware boundaries land.",
                    NotificationType.WARNING,
                )
                .notify(project)
        }

        val text = VirtualDocument.materialize(notebook)

        // The original file and the parsed notebook stored here are what the save listener needs:
        // without `ORIGINAL_FILE_KEY` it skips saving, and it uses the notebook as the baseline to
        // derive from. Only remote files copy their writability; other files keep the light file's
        // default.
        val light = JupyterPythonLightVirtualFile(file.name, text, file.path, file).also {
            it.charset = Charsets.UTF_8
            if (file is RemoteJupyterVirtualFile) it.isWritable = file.isWritable
            it.putUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY, file)
            it.putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, notebook)
            it.putUserData(FileDocumentManagerBase.TRACK_NON_PHYSICAL, true)
        }

        // A null document here means the autosaver is never installed, but the editor still opens.
        val doc = FileDocumentManager.getInstance().getDocument(light)

        JupyterCellFileSystem.getInstance().register(light)

        val innerEditor = TextEditorProvider.getInstance().createEditor(project, light)

        // Cleanup registry AND breakpoint state when editor closes
        Disposer.register(innerEditor) {
            (innerEditor as? com.intellij.openapi.fileEditor.TextEditor)?.editor?.let {
                ru.sydevex.jupyter.debug.NotebookBreakpoints.editorClosing(it)
            }
            // This undoes the registration made before the editor was created, so the registry
            // does not keep closed light files.
            JupyterCellFileSystem.getInstance().unregister(light)
        }

        NotebookBreakpoints.editorOpened(project, light)

        // A non-text editor is returned as is, without the notebook UI, the autosaver, the trust
        // evaluation or the toolbar.
        return if (innerEditor is TextEditor) {
            NotebookUiInstaller.install(innerEditor.editor)
            if (doc != null) {
                IpynbAutoSaver(doc, innerEditor).install()
            }

            // Trust model: evaluate on open.
            NotebookTrustManager.getInstance(project).evaluateOnOpen(file, notebook, innerEditor.editor)

            NotebookEditorToolbar.wrap(innerEditor)
        } else {
            innerEditor
        }
    }

    override fun getEditorTypeId(): String = EDITOR_TYPE_ID

    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState =
        TextEditorProvider.getInstance().readState(sourceElement, project, file)

    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
        TextEditorProvider.getInstance().writeState(state, project, targetElement)
    }

    /**
     * `HIDE_DEFAULT_EDITOR` hides the platform's default editor for every file this provider
     * accepts.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    companion object {
        const val EDITOR_TYPE_ID = "openide.ipynb.python.notebook"
    }
}
