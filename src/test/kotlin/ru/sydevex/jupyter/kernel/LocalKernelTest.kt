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
import org.junit.jupiter.api.Assertions.assertFalse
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
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** One notebook's kernel, started by [KernelManager] on the machine's `/usr/bin/python3` (set in the project settings). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LocalKernelTest {
    private val fixture = HostFixture()
    private lateinit var project: Project
    private lateinit var notebook: VirtualFile
    private lateinit var spec: KernelSpec
    private lateinit var manager: KernelManager

    private val session get() = manager.get(notebook)!!

    @BeforeAll
    fun start() {
        val dir = Files.createTempDirectory("kernel-project")
        Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
        project = fixture.openProject(dir)
        notebook = LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/nb.ipynb")!!
        FileEditorManager.getInstance(project).openFile(notebook, false)
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        // The spec the run actions build from the project's interpreter.
        spec = KernelSpec("python3", "Python 3", "python",
            listOf(PythonInterpreterResolver.resolve(project)!!, "-m", "ipykernel_launcher", "-f", "{connection_file}"), emptyMap(), "")
        manager = KernelManager.getInstance(project)
        manager.getOrStart(notebook, spec)
    }

    @AfterAll
    fun stop() {
        manager.shutdown(notebook)
        fixture.close()
    }

    private fun run(code: String, onInput: ((String, Boolean) -> String?)? = null): CellRun.Done =
        session.executeBlocking(code, 30_000, onInputRequest = onInput) as CellRun.Done

    @Test
    @Order(1)
    fun `a cell gives stream text, a counted result, and an error with its traceback`() {
        val done = run("print('hello')\n6 * 7")
        assertEquals("hello\n", (done.outputs[0] as Output.Stream).text.text)
        val result = done.outputs[1] as Output.ExecuteResult
        assertEquals("42", result.data["text/plain"]!!.jsonPrimitive.content)
        assertEquals(done.executionCount, result.executionCount)
        assertNotNull(done.executionCount)

        val error = run("1 / 0").outputs.single() as Output.Error
        assertEquals("ZeroDivisionError", error.ename)
        assertTrue(error.traceback.isNotEmpty())
    }

    @Test
    @Order(2)
    fun `input is answered through the callback and a long sleep is interrupted`() {
        var asked = ""
        val done = run("name = input('Who? ')\nprint('hi', name)") { prompt, _ -> asked = prompt; "Ann" }
        assertEquals("Who? ", asked)
        assertTrue(done.outputs.any { it is Output.Stream && it.text.text == "hi Ann\n" }, done.outputs.toString())

        val sleeping = CompletableFuture.supplyAsync { run("import time\ntime.sleep(60)") }
        val deadline = System.currentTimeMillis() + 20_000
        while (!sleeping.isDone && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000)
            session.interrupt()
        }
        val error = sleeping.get(1, TimeUnit.SECONDS).outputs.filterIsInstance<Output.Error>().single()
        assertEquals("KeyboardInterrupt", error.ename)
    }

    @Test
    @Order(3)
    fun `a restart gives a fresh namespace`() {
        run("x = 5")
        val old = session
        val fresh = manager.restart(notebook, spec)
        assertFalse(old.isAlive)
        val out = (fresh.executeBlocking("print('x' in dir())", 30_000) as CellRun.Done).outputs.single() as Output.Stream
        assertEquals("False\n", out.text.text)
    }

    @Test
    @Order(4)
    fun `an IntSlider opens a tracked comm and an update sent back changes the value in the kernel`() {
        val view = run("import ipywidgets as w\ns = w.IntSlider(value=3)\ns").outputs.single() as Output.ExecuteResult
        val modelId = view.data["application/vnd.jupyter.widget-view+json"]!!.jsonObject["model_id"]!!.jsonPrimitive.content
        // The channel a notebook editor's widget output gets: the editor's file is bound to the notebook.
        val cellFile = LightVirtualFile("nb.py", "").apply { putUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY, notebook) }
        val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(""), project, cellFile, false) as EditorImpl
        val channel = WidgetCommProvider.instance.channelFor(editor)!!
        assertTrue(session.commManager.registry.isOpen(modelId))
        assertEquals(3, channel.modelState(modelId)!!["value"]!!.jsonPrimitive.int)

        channel.sendUpdate(modelId, buildJsonObject { put("value", 8) })
        val printed = run("print(s.value)").outputs.single() as Output.Stream
        assertEquals("8\n", printed.text.text)
        EditorFactory.getInstance().releaseEditor(editor)
    }

    @Test
    @Order(5)
    fun `a completion request returns matches`() {
        run("import os")
        val result = CompleteMessages.parse(session.client.complete("os.pa", 5)!!)
        assertTrue("path" in result.matches || "os.path" in result.matches, result.toString())
    }

    @Test
    @Order(6)
    fun `a killed kernel is seen dead and its notification offers a restart`() {
        val killed = session
        val run = killed.executeBlocking("import os, signal\nos.kill(os.getpid(), signal.SIGKILL)", 30_000)
        assertEquals(CellRun.Aborted("The kernel stopped responding before the cell finished."), run)
        assertEquals(KernelState.DEAD, killed.state)
        // The manager's cull runs every 30 s.
        val deadline = System.currentTimeMillis() + 35_000
        while (System.currentTimeMillis() < deadline && NotificationPrinter.shown.none { it.title == "Jupyter kernel stopped" }) Thread.sleep(250)
        val notification = NotificationPrinter.shown.last { it.title == "Jupyter kernel stopped" }
        assertEquals(listOf("Restart kernel"), notification.actions.map { it.templatePresentation.text })
        assertEquals(null, manager.get(notebook))
    }
}
