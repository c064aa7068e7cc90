/*
 * Runs notebooks on a local ipykernel through the host's actions. It checks the saved file, the
 * painted editor, the status bar, the Variables view and the kernel picker. The saved .ipynb is
 * the main oracle: outputs appear JSON-escaped, and each code cell's execution_count sits just
 * before its id, which the regexes match. The file also holds notebook, waitFor, onEdt and
 * colours, which the other tests in this package use to build notebooks, poll for results, reach
 * the EDT and sample painted colours.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.platform.NotebookColors
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.awt.image.BufferedImage
import javax.swing.JComponent

/** The run actions on a local ipykernel (the machine's /usr/bin/python3), by id as the host calls them. */
class RunCellsTest {
    @Test
    fun `run actions commit outputs, input is asked, interrupt and restart work, the status bar and Variables follow`(@TempDir dir: Path) = HostFixture().use { f ->
        val nb = dir.resolve("nb.ipynb")
        // Cell 0 defines x, cell 1 uses it, cell 2 is markdown, cell 3 raises, and cell 4 prints
        // 'last' only if a run gets past the error.
        Files.writeString(nb, notebook("x = 40 + 2\nprint(x)", "print(x + 1)", "#%% md\n# notes", "1/0", "print('last')"))
        val project = f.openProject(dir)
        // The interpreter is set before any run, so the kernel starts on it.
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        val text = { Files.readString(nb) }
        // The finally block shuts the notebook's kernel down whatever fails in between.
        try {
            f.run("open nb.ipynb", "caret 2")
            // The execution prompt `[n]` is painted above a cell once it has run.
            val prompt = NotebookColors.execPromptFg.rgb and 0xFFFFFF
            val content = onEdt(f) { f.host.currentEditor()!!.contentComponent }
            assertFalse(prompt in colours(f, content))
            f.run("action openide.jupyter.runCell")
            waitFor("cell 0's output") { "\"42\\n\"" in text() }
            waitFor("the prompt") { prompt in colours(f, content) }
            assertTrue(Regex("\"execution_count\": 1,\\s*\"id\": \"c0\"").containsMatchIn(text()), text())
            assertTrue("cell 0: TextOutputPanel \"42\"" in f.run("outputs"))
            val shown = f.run("statusbar")
            assertTrue("[openide.jupyter.kernelStatus] ● Kernel: python3 · Idle" in shown, shown)
            assertTrue("[openide.jupyter.cellMode] ✎ Edit · Code" in shown, shown)
            // The Variables view is refreshed after the run.
            waitFor("x in the Variables view") { f.run("toolwindow Jupyter Variables").lines().any { it.startsWith("x | ") } }

            // Run and select below: cell 1 runs, the caret goes to the markdown cell, where Run Cell is not offered.
            f.run("caret 5", "action openide.jupyter.runCellSelectBelow")
            waitFor("cell 1's output") { "\"43\\n\"" in text() }
            waitFor("the caret in cell 2") { onEdt(f) { f.host.currentEditor()!!.caretModel.logicalPosition.line } in 5..6 }
            assertTrue("action openide.jupyter.runCell is not available here" in f.run("action openide.jupyter.runCell"))

            // Run Cell and Below stops at 1/0; Run Selected Cells runs cells 0..1; Run Cells Above from the last runs 0..3.
            f.run("caret 9", "action openide.jupyter.runCellsBelow")
            waitFor("the error") { "ZeroDivisionError" in text() }
            assertFalse("last\\n" in text(), "runs stop at the first error")
            f.run("caret 2", "key EditorEscape", "key EditorDownWithSelection", "action openide.jupyter.runSelectedCells", "key EditorEnter")
            waitFor("cells 0..1 run again", text) { Regex("\"execution_count\": 5,\\s*\"id\": \"c1\"").containsMatchIn(text()) }
            f.run("caret 11", "action openide.jupyter.runCellsAbove")
            waitFor("cells above run", text) { Regex("\"execution_count\": 8,\\s*\"id\": \"c3\"").containsMatchIn(text()) }
            f.run("action openide.jupyter.runAll")
            waitFor("run all", text) { Regex("\"execution_count\": 11,\\s*\"id\": \"c3\"").containsMatchIn(text()) }
            // The Kotlin string holds a literal backslash-n, as JSON escapes it in the file.
            assertFalse("last\\n" in text())
            // Restart and Run All counts from 1 again and stops at 1/0.
            f.run("action openide.jupyter.restartAndRunAll")
            // The restart resets the counter, so c0 1, c1 2 and c3 3 before the stop at 1/0.
            waitFor("restart and run all", text) { Regex("\"execution_count\": 3,\\s*\"id\": \"c3\"").containsMatchIn(text()) }
            assertFalse("last\\n" in text())

            // input() is answered through its dialog; a long cell is interrupted; restart empties the namespace.
            f.run("close")
            Files.writeString(nb, notebook("import time\ntime.sleep(60)", "name = input('who? ')\nprint('hi', name)", "print(x)"))
            f.run("open nb.ipynb", "caret 2", "action openide.jupyter.runCell")
            // The interrupt is sent only once the kernel reports Busy, so the sleep is running.
            waitFor("the busy kernel") { "● Kernel: python3 · Busy" in f.run("statusbar") }
            f.run("wait 500", "action openide.jupyter.interrupt")
            waitFor("the interrupt", text) { "KeyboardInterrupt" in text() }
            f.run("answer who?=Ann", "answer OK", "caret 5", "action openide.jupyter.runCell")
            waitFor("the greeting", text) { "hi Ann" in text() }
            // The kernel is taken before the restart, to check afterwards that its process ended.
            val old = KernelManager.getInstance(project).get(LocalFileSystem.getInstance().findFileByNioFile(nb)!!)!!
            f.run("action openide.jupyter.restart")
            // The task log reports when the restart finished; f.output is shown on timeout.
            waitFor("the restart", { f.output }) { "[task] Restarting kernel…: finished" in f.output }
            assertFalse(old.isAlive)
            f.run("caret 8", "action openide.jupyter.runCell")
            waitFor("the NameError after restart", text) { "NameError" in text() }
        } finally {
            // refreshAndFind, because the file was rewritten on disk during the test.
            KernelManager.getInstance(project).shutdown(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nb)!!)
        }
    }

    @Test
    fun `the kernel picker lists the machine's python3 with its label and stores the choice`(@TempDir dir: Path) = HostFixture().use { f ->
        Files.writeString(dir.resolve("nb.ipynb"), notebook("1", "2"))
        val project = f.openProject(dir)
        // Canonical form, so the stored choice compares equal however its path is spelled.
        val python3 = File("/usr/bin/python3").canonicalPath
        f.run("open nb.ipynb", "action openide.jupyter.selectKernel")
        waitFor("the picker") { "Select Kernel or Remote Server" in f.output }
        val listed = f.output
        assertTrue("python3   —   /usr/bin/python3" in listed, listed)
        // Each interpreter is offered once, whichever of its paths is found.
        val paths = listed.lines().last { it.startsWith("[popup] Select Kernel") }.split("   —   ").drop(1).map { File(it.substringBefore(" /")).canonicalPath }
        assertEquals(paths.size, paths.toSet().size, listed)
        f.run("answer python3   —   /usr/bin/python3", "action openide.jupyter.selectKernel")
        // Polled, as the choice may be stored after the action returns.
        waitFor("the choice stored") { JupyterProjectSettings.getInstance(project).pythonExecutableOrNull != null }
        assertEquals(python3, File(JupyterProjectSettings.getInstance(project).pythonExecutableOrNull!!).canonicalPath)
    }
}

/** A notebook of code cells with [sources]; a source starting with `#%% md` is a markdown cell. */
fun notebook(vararg sources: String): String = sources.withIndex().joinToString(",", """{"cells": [""", """], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""") { (i, s) ->
    val src = kotlinx.serialization.json.JsonPrimitive(s.removePrefix("#%% md\n"))
    // Ids are c0, c1 and so on by position, the ids the regexes look for; markdown cells carry no
    // execution_count or outputs.
    if (s.startsWith("#%% md\n")) """{"cell_type": "markdown", "id": "c$i", "metadata": {}, "source": $src}"""
    else """{"cell_type": "code", "id": "c$i", "metadata": {}, "execution_count": null, "outputs": [], "source": $src}"""
}

/** Polls [condition] for up to 40 s. */
fun waitFor(what: String, state: () -> Any? = { null }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 40_000
    while (System.currentTimeMillis() < deadline) {
        // The condition is checked before sleeping, so one that is already true returns at once.
        if (condition()) return
        Thread.sleep(100)
    }
    // state is read only on timeout and goes into the failure message.
    fail<Unit>("Timed out waiting for $what: ${state()}")
}

/**
 * Runs body on the EDT through the host and returns its value on the calling thread; an exception
 * from body is kept by runCatching and rethrown here. result!! requires host.onEdt to have run
 * body before it returns.
 */
fun <T> onEdt(f: HostFixture, body: () -> T): T {
    var result: Result<T>? = null
    f.host.onEdt { result = runCatching(body) }
    return result!!.getOrThrow()
}

/** The colours [c] paints at 600×300. */
fun colours(f: HostFixture, c: JComponent): Set<Int> = onEdt(f) {
    // The size is set first, so paint lays out and draws into the full 600×300 area.
    c.setSize(600, 300)
    val image = BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().also { c.paint(it) }.dispose()
    (0 until 600).flatMap { x -> (0 until 300).map { y -> image.getRGB(x, y) and 0xFFFFFF } }.toSet()
}
