/*
 * Runs the output and metadata actions on EDIT_NB: clearing one cell's output or all of them,
 * stripping a file chosen in the project view, editing tags, jumping by the outline, and trusting
 * a notebook so its HTML output is rendered as a page. Results are read both from the fixture's
 * outputs listing and from the JSON on disk.
 */
package ru.sydevex.jupyter.jobs

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

class EditOutputActionsTest {
    /**
     * Gives one entry per cell: null where there is no outputs key (the markdown cell), otherwise
     * the number of outputs.
     */
    private fun outputsOf(file: Path) = cellsOf(file).map { it.jsonObject["outputs"]?.jsonArray?.size }

    @Test
    fun `clear outputs, strip a file from the project view, tags and outline`(@TempDir dir: Path) {
        val nb = dir.resolve("nb.ipynb")
        val other = dir.resolve("other.ipynb")
        Files.writeString(nb, EDIT_NB)
        Files.writeString(other, EDIT_NB)
        HostFixture().use { f ->
            f.openProject(dir)
            // Caret 5:1 is in the first code cell, so only its stream output is cleared.
            val cleared = f.run("open nb.ipynb", "caret 5:1", "action openide.jupyter.clearCellOutput", "wait 300", "outputs")
            assertTrue(cleared.contains("cell 1: (no outputs)\ncell 2: HtmlOutputPane \"42\""), cleared)
            // The cleared cell is already empty on disk, with no save command run.
            assertEquals(listOf(null, 0, 1), outputsOf(nb))
            val all = f.run("action openide.jupyter.clearAllOutputs", "wait 300", "outputs")
            assertTrue(all.contains("cell 2: (no outputs)"), all)
            assertEquals(listOf(null, 0, 0), outputsOf(nb))

            // node selects other.ipynb in the project view, so it is stripped without being opened
            // in an editor.
            f.run("node other.ipynb", "action openide.jupyter.stripOutputs", "wait 500")
            assertEquals(listOf(null, 0, 0), outputsOf(other))

            // Tags typed with commas and spaces; the cell keeps them in order.
            f.run("open nb.ipynb", "caret 8:1", "answer slow,  keep", "action openide.jupyter.editCellTags", "save")
            assertEquals("[\"slow\",\"keep\"]", cellsOf(nb)[2].jsonObject["metadata"]!!.jsonObject["tags"].toString())

            f.run("caret 8:1", "answer Title", "action openide.jupyter.notebookOutline")
            var line = -1
            f.host.onEdt { line = f.host.currentEditor()!!.caretModel.logicalPosition.line }
            assertEquals(1, line)
        }
    }

    @Test
    fun `trust notebook shows its untrusted HTML, and the trust is kept until the notebook changes`(@TempDir dir: Path) {
        val nb = dir.resolve("nb.ipynb")
        // A script is appended to the HTML output, so its display depends on the notebook's trust.
        Files.writeString(nb, EDIT_NB.replace("<b>42</b>", "<b>42</b><script>document.title='x'</script>"))
        HostFixture().use { f ->
            f.openProject(dir)
            val before = f.run("open nb.ipynb", "outputs")
            val after = f.run("action openide.jupyter.trustNotebook", "wait 300", "outputs")
            // Untrusted HTML is shown sanitised in a Swing pane; trusted, the page itself in the browser.
            assertTrue(before.contains("cell 2: HtmlOutputPane \"42\""), before)
            assertTrue(after.contains("cell 2: JcefHtmlOutputPanel \"42\""), after)
            // Opened again, it is trusted from the stored digest; changed on disk, it is not.
            val again = f.run("close", "open nb.ipynb", "wait 300", "outputs")
            assertTrue(again.contains("cell 2: JcefHtmlOutputPanel \"42\""), again)
            // Changing only the script's text is enough for the file to lose its trust.
            Files.writeString(nb, Files.readString(nb).replace("document.title='x'", "document.title='y'"))
            val changed = f.run("close", "open nb.ipynb", "wait 300", "outputs")
            assertTrue(changed.contains("cell 2: HtmlOutputPane \"42\""), changed)
        }
    }
}
