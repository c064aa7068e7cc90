/*
 * Each instance makes a fresh temporary project, with the notebook file and the interpreter set as
 * soon as it is constructed. `open` rewrites the file and opens it through a host command.
 * `runAll` fires the action and polls the saved file. `edt` carries a result or an exception back
 * from the EDT, and `waitFor` polls through it. `close` shuts the kernel down before the host, so
 * tests use the fixture with `use`.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.fail
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.NotebookKernelSession
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JComponent

/**
 * A project holding `nb.ipynb`, its interpreter the machine's `/usr/bin/python3`. A notebook is opened as the user opens
 * it, through FileEditorManager (the registered .ipynb editor provider makes the editor), and its cells run from the
 * plug-in's run actions, which start its kernel.
 */
class NotebookEditorFixture : AutoCloseable {
    val host = HostFixture()
    /**
     * A new temporary directory for every instance, so tests never share a notebook.
     */
    private val path = Files.createTempDirectory("notebook-project").resolve("nb.ipynb")
    /**
     * The interpreter is set at construction, before any run action builds a kernel spec.
     */
    val project: Project = host.openProject(path.parent).also { JupyterProjectSettings.getInstance(it).setPythonExecutable("/usr/bin/python3") }
    val file: VirtualFile

    init {
        // Runs after the properties above, so the project is already open when the file is
        // written. Because the write bypasses the virtual file system, the file is found with a
        // refresh.
        Files.write(path, IpynbJson.write(Notebook(emptyList())))
        file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    }

    /** The notebook's kernel, once an action has started it. */
    val session: NotebookKernelSession get() = KernelManager.getInstance(project).get(file)!!

    /** The notebook as saved on disk. */
    val saved: Notebook get() = IpynbJson.parse(Files.readAllBytes(path))

    /** Writes [notebook] to `nb.ipynb` and opens it. */
    fun open(notebook: Notebook): EditorImpl {
        // Overwrites whatever was in the file, so any notebook can be opened in the same project.
        Files.write(path, IpynbJson.write(notebook))
        host.run("open nb.ipynb")
        // The current editor is read on the EDT.
        return edt { host.host.currentEditor() as EditorImpl }
    }

    /** Runs the open notebook's cells with Run All and waits until the last one has run and been saved. */
    fun runAll() {
        host.run("action openide.jupyter.runAll")
        // Reads the disk copy each time, so it waits for both the run and the save. The cast
        // throws if the last cell is not a code cell.
        waitFor("the last cell's run") { (saved.cells.last() as Cell.Code).executionCount != null }
    }

    fun <T> edt(body: () -> T): T {
        // `result!!` depends on `onEdt` having run `body` before it returns.
        var result: Result<T>? = null
        // `runCatching` keeps an exception from `body` so that `getOrThrow` rethrows it on the
        // calling thread.
        host.host.onEdt { result = runCatching(body) }
        return result!!.getOrThrow()
    }

    /** Polls on the EDT for up to 30 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // The condition runs on the EDT, because it usually reads Swing components.
            if (edt(condition)) return
            Thread.sleep(50)
        }
        // Fails with the description after 30 000 ms of polling every 50 ms.
        fail<Unit>("Timed out waiting for $what")
    }

    override fun close() {
        // The kernel is shut down while the project is still open.
        KernelManager.getInstance(project).shutdown(file)
        host.close()
    }
}

/** [this] and the components under it, depth first. */
fun Component.descendants(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())

/** The output components of code cell [ordinal] of [editor]. */
fun outputsOf(editor: EditorImpl, ordinal: Int): List<JComponent> = NotebookCellInlayManager.get(editor)!!.getCell(ordinal).outputComponents
