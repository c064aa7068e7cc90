package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.fail
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.NotebookKernelSession
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.security.NotebookTrustManager
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JComponent

/**
 * A project holding `nb.ipynb`, its kernel (started on first use, on the machine's `/usr/bin/python3`), and notebook
 * editors opened the way the .ipynb editor provider opens them: the percent document in a light cell file, the
 * notebook UI installed on its editor, trust evaluated.
 */
class NotebookEditorFixture : AutoCloseable {
    val host = HostFixture()
    val project: Project
    val file: VirtualFile

    init {
        val dir = Files.createTempDirectory("notebook-project")
        Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
        project = host.openProject(dir)
        file = LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/nb.ipynb")!!
    }

    private var started = false

    val session: NotebookKernelSession by lazy {
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        val python = PythonInterpreterResolver.resolve(project)!!
        started = true
        KernelManager.getInstance(project).getOrStart(file,
            KernelSpec("python3", "Python 3", "python", listOf(python, "-m", "ipykernel_launcher", "-f", "{connection_file}"), emptyMap(), ""))
    }

    fun run(code: String): List<Output> = (session.executeBlocking(code, 30_000) as CellRun.Done).outputs

    fun open(notebook: Notebook): EditorImpl {
        val light = JupyterPythonLightVirtualFile(file.name, VirtualDocument.materialize(notebook), file.path, file).apply {
            putUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY, file)
            putUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY, notebook)
            putUserData(FileDocumentManagerBase.TRACK_NON_PHYSICAL, true)
        }
        JupyterCellFileSystem.getInstance().register(light)
        val editor = edt { (FileEditorManager.getInstance(project).openFile(light, true).first() as TextEditor).editor as EditorImpl }
        edt {
            NotebookUiInstaller.install(editor)
            NotebookTrustManager.getInstance(project).evaluateOnOpen(file, notebook, editor)
        }
        waitFor("the notebook UI") { CellModeController.get(editor) != null }
        return editor
    }

    fun close(editor: EditorImpl) = edt { FileEditorManager.getInstance(project).closeFile(editor.virtualFile!!) }

    fun <T> edt(body: () -> T): T {
        var result: Result<T>? = null
        host.host.onEdt { result = runCatching(body) }
        return result!!.getOrThrow()
    }

    /** Polls on the EDT for up to 20 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (edt(condition)) return
            Thread.sleep(50)
        }
        fail<Unit>("Timed out waiting for $what")
    }

    override fun close() {
        if (started) KernelManager.getInstance(project).shutdown(file)
        host.close()
    }
}

/** [this] and the components under it, depth first. */
fun Component.descendants(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())

/** The output components of code cell [ordinal] of [editor]. */
fun outputsOf(editor: EditorImpl, ordinal: Int): List<JComponent> = NotebookCellInlayManager.get(editor)!!.getCell(ordinal).outputComponents
