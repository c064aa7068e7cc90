/*
 * Runs the second `# %%` cell of a .py file in the Python console, then checks by sampled colours
 * that the gutter strip and the cell separator are painted.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.openapi.editor.impl.EditorImpl
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

/** A `# %%` cell of a .py file in the Python console. */
class RunDebugAndScriptTest {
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
