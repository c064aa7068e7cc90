/*
 * Starts one real kernel for a temporary project's notebook before any test runs and reaches it
 * through the `session` getter. Each test runs cells synchronously through `run`. The tests share
 * that kernel, so the numbered order matters: variables such as `s` and `os` carry over between
 * cells. The kill test must come last, because it leaves the manager with no session for the
 * notebook. After that, the `session` getter would throw.
 */
package ru.sydevex.jupyter.kernel

import com.intellij.notification.impl.NotificationPrinter
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.output.WidgetCommProvider
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.jupyter.ui.NotebookActionContext
import ru.sydevex.testing.HostFixture
import java.nio.file.Files

/** One notebook's kernel, started by [KernelManager] on the machine's `/usr/bin/python3` (set in the project settings). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LocalKernelTest {
    /**
     * Made once per class instance, because the lifecycle is per class; it is closed only in
     * `stop`.
     */
    private val fixture = HostFixture()
    private lateinit var project: Project
    private lateinit var notebook: VirtualFile
    private lateinit var manager: KernelManager

    /**
     * Looks the session up on every access, so `!!` throws as soon as the manager has dropped the
     * notebook.
     */
    private val session get() = manager.get(notebook)!!

    @BeforeAll
    fun start() {
        val dir = Files.createTempDirectory("kernel-project")
        // A minimal valid nbformat 4 notebook, written before the project opens so that the file
        // already exists on disk.
        Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
        project = fixture.openProject(dir)
        // The file was written through java.nio outside the virtual file system, so it needs a
        // refresh before it can be found; `!!` fails setup if it cannot be found.
        notebook = LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/nb.ipynb")!!
        FileEditorManager.getInstance(project).openFile(notebook, false)
        // Must come before `defaultKernelSpec` below, which builds its spec from this interpreter.
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        manager = KernelManager.getInstance(project)
        // The spec the run actions build from the project's interpreter.
        manager.getOrStart(notebook, NotebookActionContext.defaultKernelSpec(project)!!)
    }

    @AfterAll
    fun stop() {
        // Shuts the kernel down while the project is still open, then closes the host.
        manager.shutdown(notebook)
        fixture.close()
    }

    /**
     * Waits up to 30 000 ms. The cast throws if the cell ended in any other way, which fails the
     * calling test.
     */
    private fun run(code: String): CellRun.Done = session.executeBlocking(code, 30_000) as CellRun.Done

    @Test
    @Order(1)
    fun `a cell gives stream text, a counted result, and an error with its traceback`() {
        // Two outputs are expected: the stream from `print`, then the value of the last
        // expression, where 6 * 7 gives "42".
        val done = run("print('hello')\n6 * 7")
        assertEquals("hello\n", (done.outputs[0] as Output.Stream).text.text)
        val result = done.outputs[1] as Output.ExecuteResult
        assertEquals("42", result.data["text/plain"]!!.jsonPrimitive.content)
        // The result carries the same execution count as the cell that produced it.
        assertEquals(done.executionCount, result.executionCount)
        assertNotNull(done.executionCount)

        // `single()` also fails the test if the error came with any other output.
        val error = run("1 / 0").outputs.single() as Output.Error
        assertEquals("ZeroDivisionError", error.ename)
        assertTrue(error.traceback.isNotEmpty())
    }

    @Test
    @Order(4)
    fun `an IntSlider opens a tracked comm and an update sent back changes the value in the kernel`() {
        // The bare `s` on the last line makes the kernel display the widget, whose view JSON holds
        // the comm's model id.
        val view = run("import ipywidgets as w\ns = w.IntSlider(value=3)\ns").outputs.single() as Output.ExecuteResult
        val modelId = view.data["application/vnd.jupyter.widget-view+json"]!!.jsonObject["model_id"]!!.jsonPrimitive.content
        // The channel a notebook editor's widget output gets: the editor's file is bound to the notebook.
        val cellFile = LightVirtualFile("nb.py", "").apply { putUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY, notebook) }
        // The editor is created on the bound light file, so `channelFor` can reach this notebook's
        // session through the user data.
        val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(""), project, cellFile, false) as EditorImpl
        val channel = WidgetCommProvider.instance.channelFor(editor)!!
        // The comm is already registered as open by the time the displaying cell has returned.
        assertTrue(session.commManager.registry.isOpen(modelId))
        assertEquals(3, channel.modelState(modelId)!!["value"]!!.jsonPrimitive.int)

        // The next cell runs after the update was sent, so it prints 8 rather than the initial 3.
        channel.sendUpdate(modelId, buildJsonObject { put("value", 8) })
        val printed = run("print(s.value)").outputs.single() as Output.Stream
        assertEquals("8\n", printed.text.text)
        // Editors from `createEditor` must be released by the caller.
        EditorFactory.getInstance().releaseEditor(editor)
    }

    @Test
    @Order(5)
    fun `a completion request returns matches`() {
        // Imports `os` into the kernel namespace, so the completion below has a module to look
        // into.
        run("import os")
        // The cursor position 5 is the length of "os.pa", the end of the text. The kernel may
        // answer with the bare name or the qualified name, so the assertion accepts either.
        val result = CompleteMessages.parse(session.client.complete("os.pa", 5)!!)
        assertTrue("path" in result.matches || "os.path" in result.matches, result.toString())
    }

    @Test
    @Order(6)
    fun `a killed kernel is seen dead and its notification offers a restart`() {
        // Keeps the session itself, because the `session` getter throws once the manager forgets
        // the notebook.
        val killed = session
        // The kernel process kills itself with SIGKILL, so no reply to the cell ever comes.
        val run = killed.executeBlocking("import os, signal\nos.kill(os.getpid(), signal.SIGKILL)", 30_000)
        assertEquals(CellRun.Aborted("The kernel stopped responding before the cell finished."), run)
        assertEquals(KernelState.DEAD, killed.state)
        // The manager's cull runs every 30 s.
        val deadline = System.currentTimeMillis() + 35_000
        // Polls every 250 ms and stops early once the notification has been shown.
        while (System.currentTimeMillis() < deadline && NotificationPrinter.shown.none { it.title == "Jupyter kernel stopped" }) Thread.sleep(250)
        // If the deadline passed without the notification, `last` throws and fails the test.
        val notification = NotificationPrinter.shown.last { it.title == "Jupyter kernel stopped" }
        assertEquals(listOf("Restart kernel"), notification.actions.map { it.templatePresentation.text })
        // After the cull, the manager no longer holds a session for the notebook.
        assertEquals(null, manager.get(notebook))
    }
}
