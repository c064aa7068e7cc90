package ru.sydevex.jupyter.ui

import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationPrinter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.platform.JupyterPythonCellLinesProvider
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.testing.HostFixture
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The run scopes, the notifier and the kernel label of the notebook editor's actions. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UiRulesTest {
    private val fixture = HostFixture()

    @AfterAll
    fun stop() = fixture.close()

    @Test
    fun `run scopes hand on only code cells, in order, with inclusive bounds`() {
        // Ordinals: 0 code, 1 markdown, 2 code, 3 raw, 4 code.
        val doc = DocumentImpl("#%%\na = 1\n#%% md\n# T\n#%%\nb = 2\n#%% raw\nr\n#%%\nc = 3\n")
        NotebookCellLinesProvider.install(doc, JupyterPythonCellLinesProvider())
        val cells = NotebookCellInfoResolver.allCells(doc)
        fun ordinals(list: List<ru.sydevex.jupyter.platform.NotebookCellInfo>) = list.map { it.ordinal }

        assertEquals(listOf(0), ordinals(RunScope.above(cells, 2)))
        assertEquals(listOf(2, 4), ordinals(RunScope.belowInclusive(cells, 2)))
        assertEquals(listOf(2, 4), ordinals(RunScope.inRange(cells, 1, 4)))
        assertEquals(emptyList<Int>(), ordinals(RunScope.inRange(cells, 3, 3)))
        assertEquals(listOf("b = 2", "c = 3"), RunScope.belowInclusive(cells, 2).map { it.contentText.trim() })
    }

    @Test
    fun `the notifier posts to the OpenIDE Jupyter group from a pooled thread and without a project`() {
        ApplicationManager.getApplication().executeOnPooledThread {
            JupyterNotifier.warn(null, "Strip outputs", "a.ipynb is not a valid notebook — skipped.")
        }.get(10, TimeUnit.SECONDS)
        val shown = NotificationPrinter.shown.last { it.title == "Strip outputs" }
        assertEquals("OpenIDE Jupyter", shown.groupId)
        assertEquals(NotificationType.WARNING, shown.type)
    }

    @Test
    fun `a kernel label names a virtualenv by its folder and a system python by its executable`() {
        val dir = Files.createTempDirectory("interpreters").toFile()
        File(dir, "venv2/bin").mkdirs()
        File(dir, "venv2/pyvenv.cfg").writeText("home = /usr/bin\n")
        File(dir, "usr/bin").mkdirs()
        assertEquals("venv2", KernelPicker.envName(File(dir, "venv2/bin/python3").path))
        assertEquals("python3", KernelPicker.envName(File(dir, "usr/bin/python3").path))
        assertEquals("● Kernel: python3 · Idle", KernelStatusBarWidget.label(File(dir, "usr/bin/python3").path, ru.sydevex.jupyter.kernel.KernelState.IDLE))
        dir.deleteRecursively()
    }
}
