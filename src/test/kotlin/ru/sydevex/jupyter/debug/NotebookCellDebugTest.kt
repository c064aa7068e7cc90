package ru.sydevex.jupyter.debug

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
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
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookEditorFixture
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteNotebookKernel
import ru.sydevex.jupyter.remote.TestJupyterServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Debug Cell and Run by Line on real kernels: the debug process and session the notebook's debug actions start for a
 * code cell of a notebook editor, with breakpoints put in its gutter; a local ipykernel with debugpy on the project's
 * interpreter (`/usr/bin/python3`), and a kernel of a real jupyter_server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class NotebookCellDebugTest {
    private val fixture = NotebookEditorFixture()
    private lateinit var editor: EditorImpl

    @BeforeAll
    fun open() {
        val cell = Cell.Code(null, JsonObject(emptyMap()), Source.AsString(CODE), null, emptyList())
        editor = fixture.open(Notebook(listOf(cell)))
    }

    @AfterAll
    fun stop() = fixture.close()

    private companion object {
        // Each top-level statement of a cell runs on its own, so the steps are inside a function.
        const val CODE = "def f(x):\n    y = x + 1\n    z = y * 3\n    return z\n\nprint('z is', f(1))"
    }

    /** A click in the gutter at document [line] of the notebook editor. */
    private fun toggleBreakpoint(line: Int) =
        fixture.edt { XDebuggerUtil.getInstance().toggleLineBreakpoint(fixture.project, editor.virtualFile!!, line) }

    /** Starts the session as the debug actions do for the code cell; the future gets the outputs the cell is given. */
    private fun debug(kernel: DebugKernel, runByLine: Boolean = false): Pair<XDebugSession, CompletableFuture<Pair<List<Output>, Int?>>> {
        val info = NotebookCellInfoResolver.cellAt(editor.document, 1)!!
        val outputs = CompletableFuture<Pair<List<Output>, Int?>>()
        val session = fixture.edt {
            XDebuggerManager.getInstance(fixture.project).startSessionAndShowTab("Debug Cell 1", null, object : XDebugProcessStarter() {
                override fun start(session: XDebugSession): XDebugProcess = NotebookCellDebugProcess(
                    session, kernel, editor.virtualFile!!, info.contentText, info.firstLine, info.lastLine, runByLine,
                    onCellOutputs = { out, count -> outputs.complete(out to count) },
                )
            })
        }
        return session to outputs
    }

    /** Stops [session] and waits until its disconnect, sent off the EDT, has stopped the kernel's debugger. */
    private fun end(session: XDebugSession, kernel: DebugKernel) {
        fixture.edt { session.stop() }
        val deadline = System.currentTimeMillis() + 20_000
        while (kernel.debugClient.debugInfo()?.body?.get("isStarted") != JsonPrimitive(false) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    private fun printed(outputs: CompletableFuture<Pair<List<Output>, Int?>>): String =
        outputs.get(30, TimeUnit.SECONDS).first.joinToString("") { (it as Output.Stream).text.text }

    /** Stops at the breakpoint on `y = x + 1`, steps to the next line, then runs the cell to its end. */
    private fun breakpointStepAndResume(kernel: DebugKernel) {
        toggleBreakpoint(2)
        val (session, outputs) = debug(kernel)
        try {
            fixture.waitFor("the stop at the breakpoint") { session.isSuspended }
            assertEquals(editor.virtualFile to 2, session.currentPosition!!.file to session.currentPosition!!.line)
            fixture.waitFor("x among the variables") { "x = {int} 1" in session.variables }
            assertFalse(session.variables.any { it.startsWith("y = ") }, session.variables.toString())

            session.stepOver()
            fixture.waitFor("the stop after the step") { session.isSuspended }
            fixture.waitFor("y among the variables") { "y = {int} 2" in session.variables }

            session.resume()
            assertEquals("z is 6\n", printed(outputs))
            assertNotNull(outputs.get().second)
            fixture.waitFor("the end of the session") { session.isStopped }
            assertEquals(listOf(2, 3), session.positionsReached.map { it?.line })
        } finally {
            end(session, kernel)
            toggleBreakpoint(2)
        }
    }

    @Test
    @Order(1)
    fun `a breakpoint stops the cell at its line, step over moves one line, the variables are listed, resume finishes it`() {
        // The cell's marker line takes no breakpoint.
        toggleBreakpoint(0)
        assertTrue(XDebuggerManager.getInstance(fixture.project).breakpointManager.allBreakpoints.isEmpty())
        breakpointStepAndResume(DebugKernel.Local(fixture.session))
    }

    @Test
    @Order(2)
    fun `run by line stops at the cell's first line`() {
        val kernel = DebugKernel.Local(fixture.session)
        val (session, outputs) = debug(kernel, runByLine = true)
        try {
            fixture.waitFor("the first stop") { session.isSuspended }
            assertEquals(1, session.currentPosition!!.line)
            session.resume()
            assertEquals("z is 6\n", printed(outputs))
            fixture.waitFor("the end of the session") { session.isStopped }
        } finally {
            end(session, kernel)
        }
    }

    @Test
    @Order(3)
    fun `a kernel without debugpy answers no debugger, which the debug actions warn about`() {
        // The kernel with debugpy answers debugInfo.
        assertEquals(true, DebugKernel.Local(fixture.session).debugClient.debugInfo()?.success)
        val dir = Path.of(fixture.file.path).parent
        val blocker = Files.createDirectories(dir.resolve("no-debugpy"))
        Files.writeString(blocker.resolve("debugpy.py"), "raise ImportError('debugpy is not installed here')\n")
        Files.writeString(dir.resolve("plain.ipynb"), """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
        val plain = LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/plain.ipynb")!!
        val spec = KernelSpec("python3", "Python 3", "python", listOf(PythonInterpreterResolver.resolve(fixture.project)!!,
            "-m", "ipykernel_launcher", "-f", "{connection_file}"), mapOf("PYTHONPATH" to blocker.toString()), "")
        val manager = KernelManager.getInstance(fixture.project)
        try {
            val kernel = DebugKernel.Local(manager.getOrStart(plain, spec))
            assertNotEquals(true, kernel.debugClient.debugInfo()?.success)
        } finally {
            manager.shutdown(plain)
        }
    }

    @Test
    @Order(4)
    fun `a breakpoint stops a cell run on a kernel of a Jupyter server`() = TestJupyterServer().use { server ->
        Files.createDirectories(server.root.resolve("work"))
        val obtained = RemoteNotebookKernel.obtain(RemoteJupyterClient(server.config), "work/nb.ipynb", null)!!
        RemoteKernelConnection(server.config, obtained.kernel.id).use { connection ->
            assertTrue(connection.connect())
            breakpointStepAndResume(DebugKernel.Remote(connection))
        }
    }
}
