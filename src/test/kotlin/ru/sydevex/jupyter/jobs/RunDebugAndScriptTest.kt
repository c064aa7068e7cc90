package ru.sydevex.jupyter.jobs

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Debug Cell and Run by Line from their actions; a `# %%` cell of a .py file in the Python console. */
class RunDebugAndScriptTest {
    @Test
    fun `Debug Cell stops at a breakpoint, Run by Line at the first line, a kernel without debugpy is reported`(@TempDir dir: Path) = HostFixture().use { f ->
        val nb = dir.resolve("nb.ipynb")
        Files.writeString(nb, notebook("print('first')", "def f(x):\n    y = x + 1\n    return y * 3\n\nprint('z is', f(1))"))
        val project = f.openProject(dir)
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        val debugger = XDebuggerManager.getInstance(project)
        try {
            f.run("open nb.ipynb", "caret 4")
            onEdt(f) { XDebuggerUtil.getInstance().toggleLineBreakpoint(project, f.host.currentEditor()!!.virtualFile!!, 5) }
            f.run("action openide.jupyter.debugCell")
            waitFor("the stop at the breakpoint", { f.output }) { "paused at nb.ipynb:6" in f.output }
            val session = debugger.debugSessions.single()
            assertTrue(session.isSuspended)
            onEdt(f) { session.resume() }
            waitFor("the cell's output", { Files.readString(nb) }) { "z is 6" in Files.readString(nb) }
            waitFor("the end of the session") { debugger.debugSessions.isEmpty() }
            onEdt(f) { XDebuggerUtil.getInstance().toggleLineBreakpoint(project, f.host.currentEditor()!!.virtualFile!!, 5) }

            f.run("caret 4", "action openide.jupyter.runByLine")
            waitFor("the first line", { f.output }) { "paused at nb.ipynb:4" in f.output }
            onEdt(f) { debugger.debugSessions.single().stop() }
        } finally {
            KernelManager.getInstance(project).shutdown(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nb)!!)
        }

        // A venv whose debugpy cannot be imported: its kernel has no debugger.
        val venv = dir.resolve("nodebug")
        val made = ProcessBuilder("/usr/bin/python3", "-m", "venv", "--without-pip", "--system-site-packages", venv.toString()).inheritIO().start()
        assertTrue(made.waitFor(60, TimeUnit.SECONDS) && made.exitValue() == 0)
        val site = venv.resolve("lib").toFile().listFiles()!!.single().toPath().resolve("site-packages")
        Files.writeString(site.resolve("debugpy.py"), "raise ImportError('debugpy is not installed here')\n")
        Files.writeString(dir.resolve("plain.ipynb"), notebook("print(1)", "print(2)"))
        JupyterProjectSettings.getInstance(project).setPythonExecutable(venv.resolve("bin/python").toString())
        try {
            f.run("open plain.ipynb", "caret 2", "action openide.jupyter.debugCell")
            waitFor("the warning", { f.output }) { "Debugger Unavailable" in f.output }
            assertTrue(debugger.debugSessions.isEmpty())
        } finally {
            KernelManager.getInstance(project).shutdown(LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/plain.ipynb")!!)
        }
    }

    @Test
    fun `a cell of a py file runs in the Python console, its strip and separators are drawn`(@TempDir dir: Path) = HostFixture().use { f ->
        Files.writeString(dir.resolve("cells.py"), "# %%\na = 20\nprint(a * 2)\n# %%\nprint('second cell')\n")
        f.openProject(dir)
        val out = f.run("open cells.py", "caret 5", "action openide.jupyter.script.runCell")
        assertTrue("performed openide.jupyter.script.runCell" in out, out)
        waitFor("the console's output", { f.output }) { "[python console] second cell" in f.output }
        assertTrue("[python console] 40" !in f.output)
        // The active cell's strip in the gutter (blue) and the separator above the second cell (grey) are painted.
        val editor = onEdt(f) { f.host.currentEditor() as EditorImpl }
        assertTrue(0x4083C9 in colours(f, editor.gutterComponentEx))
        assertTrue(0xE3E3E3 in colours(f, editor.contentComponent))
    }
}
