/*
 * Checks how a kernel label is derived from an interpreter path. A pyvenv.cfg one level above the
 * bin folder marks a virtualenv, which is named by its folder; any other path is named by its
 * executable. The layout is built in a temp folder, and the python3 files themselves are never
 * created.
 */
package ru.sydevex.jupyter.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** The kernel label of the notebook editor's actions. */
class UiRulesTest {
    @Test
    fun `a kernel label names a virtualenv by its folder and a system python by its executable`() {
        val dir = Files.createTempDirectory("interpreters").toFile()
        File(dir, "venv2/bin").mkdirs()
        // This file, next to venv2/bin, is what makes venv2 count as a virtualenv.
        File(dir, "venv2/pyvenv.cfg").writeText("home = /usr/bin\n")
        File(dir, "usr/bin").mkdirs()
        assertEquals("venv2", KernelPicker.envName(File(dir, "venv2/bin/python3").path))
        assertEquals("python3", KernelPicker.envName(File(dir, "usr/bin/python3").path))
        // The status label joins the derived name with the display form of the kernel state.
        assertEquals("● Kernel: python3 · Idle", KernelStatusBarWidget.label(File(dir, "usr/bin/python3").path, ru.sydevex.jupyter.kernel.KernelState.IDLE))
        dir.deleteRecursively()
    }
}
