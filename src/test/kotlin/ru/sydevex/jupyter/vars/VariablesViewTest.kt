/*
 * Runs a notebook with one code cell in an editor fixture, then checks the Jupyter Variables tool
 * window and the data viewer it opens. The cell defines a 250-row DataFrame and an int, and the
 * table must list exactly those two names. The viewer's answers are queued on the host before the
 * double-click, and the dialog's text is read from the host output printed after that point.
 */
package ru.sydevex.jupyter.vars

import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.platform.NotebookEditorFixture
import ru.sydevex.jupyter.platform.descendants
import java.awt.event.MouseEvent
import javax.swing.JTable

/** The Variables tool window and the data viewer, on the kernel of the notebook being edited. */
class VariablesViewTest {
    @Test
    fun `the Variables view lists the kernel's names and a DataFrame opens paged in the data viewer`() = NotebookEditorFixture().use { fixture ->
        val code = "import pandas as pd\ndf = pd.DataFrame({'n': range(250)})\nanswer = 42"
        fixture.open(Notebook(listOf(Cell.Code(null, JsonObject(emptyMap()), Source.AsString(code), null, emptyList()))))
        fixture.runAll()

        // Tool window contents are Swing components, so they are read on the EDT.
        val panel = fixture.edt { ToolWindowManager.getInstance(fixture.project).getToolWindow("Jupyter Variables")!!.contentManager.contents.single().component }
        val table = panel.descendants().filterIsInstance<JTable>().single()
        // Variables arrive after the run, so this waits for two rows; the imported pd module is
        // not among them.
        fixture.waitFor("the variables") { table.rowCount == 2 }
        // Three columns per row: name, type and shape. The int has an empty shape and the
        // DataFrame shows "250x1".
        val rows = fixture.edt { (0 until table.rowCount).map { r -> (0..2).map { c -> table.getValueAt(r, c).toString() } } }
        assertEquals(listOf(listOf("answer", "int", ""), listOf("df", "DataFrame", "250x1")), rows.sortedBy { it[0] })

        // A double-click on the DataFrame's row opens the viewer (the host prints the dialog and presses what is queued).
        fixture.host.run("answer wait 2000", "answer Next ▶", "answer wait 2000", "answer OK")
        // Marks the output length so only what the double-click prints is checked.
        val printed = fixture.host.output.length
        fixture.edt {
            // rows is still in table order (only the copy in the assertion is sorted), so its
            // index is the view row to click.
            val at = table.getCellRect(rows.indexOfFirst { it[0] == "df" }, 0, true)
            // A click count of 2 makes this event a double-click.
            table.dispatchEvent(MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, at.centerX.toInt(), at.centerY.toInt(), 2, false))
        }
        val dialog = fixture.host.output.substring(printed)
        assertTrue("[dialog] Data Viewer — df:" in dialog, dialog)
        assertTrue("Rows 1–100 of 250   ·   page 1/3" in dialog && "Rows 101–200 of 250   ·   page 2/3" in dialog, dialog)
    }
}
