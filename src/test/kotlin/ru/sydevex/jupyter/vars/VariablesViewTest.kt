package ru.sydevex.jupyter.vars

import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.output.DataFrameViewerService
import ru.sydevex.jupyter.platform.NotebookEditorFixture
import ru.sydevex.jupyter.platform.descendants
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTable

/** The Variables tool window and the data viewer, on the kernel of the notebook being edited. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VariablesViewTest {
    private val fixture = NotebookEditorFixture()

    @AfterAll
    fun stop() = fixture.close()

    @Test
    fun `the Variables view lists the kernel's names and a DataFrame opens paged in the data viewer`() {
        fixture.run("import pandas as pd\ndf = pd.DataFrame({'n': range(250)})\nanswer = 42")
        fixture.open(Notebook(listOf(Cell.Code(null, JsonObject(emptyMap()), Source.AsString("df"), null, emptyList()))))

        val panel = fixture.edt { ToolWindowManager.getInstance(fixture.project).getToolWindow("Jupyter Variables")!!.contentManager.contents.single().component }
        val table = panel.descendants().filterIsInstance<JTable>().single()
        fixture.waitFor("the variables") { table.rowCount == 2 }
        val rows = fixture.edt { (0 until table.rowCount).map { r -> (0..2).map { c -> table.getValueAt(r, c).toString() } }.sortedBy { it[0] } }
        assertEquals(listOf(listOf("answer", "int", ""), listOf("df", "DataFrame", "250x1")), rows)

        // Through the registered service the viewer asks the user (the host prints the dialog; nothing queued closes it).
        val printed = ByteArrayOutputStream()
        val out = HostQuestions.out
        HostQuestions.out = PrintStream(printed, true, Charsets.UTF_8)
        try {
            fixture.edt { DataFrameViewerService.getInstance().openViewer(fixture.project, fixture.file, "df") }
        } finally {
            HostQuestions.out = out
        }
        assertTrue("Data Viewer — df" in printed.toString(Charsets.UTF_8), printed.toString(Charsets.UTF_8))

        val dialog = fixture.edt { DataViewerDialog(fixture.project, fixture.session, "df") }
        val content = dialog.contentPanel
        val status = content.descendants().filterIsInstance<JLabel>().last()
        fixture.waitFor("page 1") { "page 1/3" in status.text }
        fixture.edt { content.descendants().filterIsInstance<JButton>().single { it.text.startsWith("Next") }.doClick() }
        fixture.waitFor("page 2") { "page 2/3" in status.text }
        val grid = content.descendants().filterIsInstance<JTable>().single()
        assertEquals(100, grid.rowCount)
        assertTrue(status.text.contains("Rows 101–200 of 250"), status.text)
        fixture.edt { dialog.close(0) }
    }
}
