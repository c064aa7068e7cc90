/*
 * Drives the debug actions end to end through one NotebookEditorFixture shared by all tests, which
 * run in @Order sequence on one editor holding two code cells. Breakpoints are toggled on document
 * lines, a host script moves the caret and fires the actions, and waitFor polls until the
 * XDebugSession reaches each expected state. breakpointStepAndResume runs the same checks on a
 * local kernel and on a server kernel. end() stops a session and waits for the kernel's debugger
 * to report it stopped, so the next test starts clean. The last test swaps the interpreter for one
 * that cannot import debugpy.
 */
package ru.sydevex.jupyter.debug

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.jobs.notebook
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.platform.NotebookEditorFixture
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Debug Cell and Run by Line on real kernels, from their actions in a notebook editor, with breakpoints put in its
 * gutter: a local ipykernel with debugpy on the project's interpreter (`/usr/bin/python3`), and a kernel of a real
 * jupyter_server the notebook is connected to.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class NotebookCellDebugTest {
    private val fixture = NotebookEditorFixture()
    private lateinit var editor: EditorImpl

    @BeforeAll
    fun open() {
        // Each source string becomes one code cell, so CODE is cell 0 and PLAIN is cell 1.
        val cells = listOf(CODE, PLAIN).map { Cell.Code(null, JsonObject(emptyMap()), Source.AsString(it), null, emptyList()) }
        editor = fixture.open(Notebook(cells))
    }

    @AfterAll
    fun stop() = fixture.close()

    private companion object {
        // Each top-level statement of a cell runs on its own, so the steps are inside a function.
        const val CODE = "def f(x):\n    y = x + 1\n    z = y * 3\n    return z\n\nprint('z is', f(1))"
        // The second cell, at document lines 9 to 12: plain top-level statements.
        const val PLAIN = "a = 2\nb = a * 3\nc = b + 1\nprint(c)"
    }

    /** A click in the gutter at document [line] of the notebook editor. */
    private fun toggleBreakpoint(line: Int) =
        fixture.edt { XDebuggerUtil.getInstance().toggleLineBreakpoint(fixture.project, editor.virtualFile!!, line) }

    /** Debug Cell (or Run by Line) from its action at a cell (it starts the notebook's kernel, or takes its server's); the session it starts. */
    private fun startDebugging(caret: Int = 2, action: String = "openide.jupyter.debugCell"): XDebugSession {
        val debugger = XDebuggerManager.getInstance(fixture.project)
        fixture.host.run("caret $caret", "action $action")
        // single() fails if a session from an earlier test is still open.
        fixture.waitFor("the session") { debugger.debugSessions.isNotEmpty() }
        return debugger.debugSessions.single()
    }

    /** Stops [session] and waits until its disconnect, sent off the EDT, has stopped the kernel's debugger. */
    private fun end(session: XDebugSession, kernel: DebugKernel) {
        fixture.edt { session.stop() }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 seconds; a null debugInfo reply, or a body without
        // isStarted false, keeps it waiting.
        while (kernel.debugClient.debugInfo()?.body?.get("isStarted") != JsonPrimitive(false) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    /** Stops at the breakpoint on `y = x + 1`, steps to the next line, then runs the cell to its end, its output saved. */
    private fun breakpointStepAndResume(kernel: () -> DebugKernel) {
        toggleBreakpoint(2)
        // Clearing and saving first means the later wait for outputs sees only this run's output,
        // not output saved by an earlier test.
        fixture.host.run("action openide.jupyter.clearAllOutputs", "save")
        val session = startDebugging()
        try {
            fixture.waitFor("the stop at the breakpoint") { session.isSuspended }
            assertEquals(editor.virtualFile to 2, session.currentPosition!!.file to session.currentPosition!!.line)
            fixture.waitFor("x among the variables") { "x = {int} 1" in session.variables }
            // The stop comes before `y = x + 1` runs, so y is not yet a local.
            assertFalse(session.variables.any { it.startsWith("y = ") }, session.variables.toString())

            session.stepOver()
            fixture.waitFor("the stop after the step") { session.isSuspended }
            fixture.waitFor("y among the variables") { "y = {int} 2" in session.variables }

            session.resume()
            fixture.waitFor("the cell's output") { (fixture.saved.cells[0] as Cell.Code).outputs.isNotEmpty() }
            val cell = fixture.saved.cells[0] as Cell.Code
            // f(1) computes y = 2 and z = 6, hence the printed `z is 6`.
            assertEquals("z is 6\n", (cell.outputs.single() as Output.Stream).text.text)
            assertNotNull(cell.executionCount)
            fixture.waitFor("the end of the session") { session.isStopped }
            // Exactly two stops were reached, the breakpoint and the step; resume adds none.
            assertEquals(listOf(2, 3), session.positionsReached.map { it?.line })
        } finally {
            end(session, kernel())
            toggleBreakpoint(2)
        }
    }

    @Test
    @Order(1)
    fun `a breakpoint stops the cell at its line, step over moves one line, the variables are listed, resume finishes it`() {
        // The cell's marker line takes no breakpoint.
        toggleBreakpoint(0)
        // An empty breakpoint list right after the toggle is how the refusal shows.
        assertTrue(XDebuggerManager.getInstance(fixture.project).breakpointManager.allBreakpoints.isEmpty())
        breakpointStepAndResume { DebugKernel.Local(fixture.session) }
    }

    @Test
    @Order(2)
    fun `run by line from its action stops on each line of a cell of plain statements in turn`() {
        val session = startDebugging(10, "openide.jupyter.runByLine")
        try {
            for (line in 9..12) {
                fixture.waitFor("the stop on line $line") { session.isSuspended }
                session.stepOver()
            }
            fixture.waitFor("the end of the session") { session.isStopped }
            // One stop per statement of PLAIN, four in all.
            assertEquals(listOf(8, 9, 10, 11), session.positionsReached.map { it?.line })
        } finally {
            end(session, DebugKernel.Local(fixture.session))
        }
    }

    @Test
    @Order(3)
    fun `a breakpoint stops a cell run on a kernel of a Jupyter server`() = TestJupyterServer().use { server ->
        // The notebook is connected to the server with Connect: Debug Cell takes the server's kernel.
        fixture.host.run("answer Add Server", "answer Server URL=${server.config.baseUrl}", "answer Token=${server.config.token}", "answer Name=Lab",
            "answer OK", "settings ru.sydevex.jupyter.settings.servers", "answer Lab   —   ${server.config.baseUrl}", "action openide.jupyter.remoteConnect")
        // The scripted answers above add the server, pick it on the settings page and run Connect,
        // which makes this manager hold the notebook's kernel.
        val remote = RemoteKernelManager.getInstance(fixture.project)
        // Waits until the kernel for the notebook's URL is open before any breakpoint is set.
        fixture.waitFor("the server's kernel") { remote.get(fixture.file.url)?.isOpen == true }
        // The lambda is evaluated only in the finally block, when end() needs the kernel.
        breakpointStepAndResume { DebugKernel.Remote(remote.get(fixture.file.url)!!) }
    }

    @Test
    @Order(4)
    fun `a kernel without debugpy answers no debugger, which the debug actions warn about`() {
        // The project's interpreter becomes a venv whose debugpy cannot be imported.
        val dir = Path.of(fixture.file.path).parent
        val venv = dir.resolve("nodebug")
        // With system site-packages the venv still sees the system ipykernel; --without-pip only
        // skips installing pip.
        val made = ProcessBuilder("/usr/bin/python3", "-m", "venv", "--without-pip", "--system-site-packages", venv.toString()).inheritIO().start()
        assertTrue(made.waitFor(60, TimeUnit.SECONDS) && made.exitValue() == 0)
        // lib holds one pythonX.Y folder, and single() fails if there are more.
        val site = venv.resolve("lib").toFile().listFiles()!!.single().toPath().resolve("site-packages")
        // The venv's own site-packages comes before the system one on sys.path, so this stub
        // shadows any installed debugpy and its import fails.
        Files.writeString(site.resolve("debugpy.py"), "raise ImportError('debugpy is not installed here')\n")
        Files.writeString(dir.resolve("plain.ipynb"), notebook("print(1)"))
        // The next local kernel that the debug action starts uses this interpreter.
        JupyterProjectSettings.getInstance(fixture.project).setPythonExecutable(venv.resolve("bin/python").toString())
        try {
            fixture.host.run("open plain.ipynb", "caret 2", "action openide.jupyter.debugCell")
            fixture.waitFor("the warning") { "Debugger Unavailable" in fixture.host.output }
            // The warning takes the place of a session: none is started.
            assertTrue(XDebuggerManager.getInstance(fixture.project).debugSessions.isEmpty())
        } finally {
            // Shuts down the kernel of plain.ipynb so that none outlives the test.
            KernelManager.getInstance(fixture.project).shutdown(LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/plain.ipynb")!!)
        }
    }
}
