package ru.sydevex.jupyter.security

import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.platform.HtmlOutputPane
import ru.sydevex.jupyter.platform.JcefHtmlOutputPanel
import ru.sydevex.jupyter.platform.NotebookCellRefresher
import ru.sydevex.jupyter.platform.NotebookEditorFixture
import ru.sydevex.jupyter.platform.outputsOf

/** HTML outputs of a notebook opened from disk render live only once the notebook is trusted. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NotebookTrustTest {
    private val fixture = NotebookEditorFixture()

    @AfterAll
    fun stop() = fixture.close()

    @Test
    fun `HTML of an untrusted notebook is not rendered live until the notebook is trusted, and the trust is kept`() {
        val code = "from IPython.display import HTML\nHTML('<b>bold</b>')"
        val cell = Cell.Code(null, JsonObject(emptyMap()), Source.AsString(code), 1, fixture.run(code))
        val notebook = Notebook(listOf(cell))
        val editor = fixture.open(notebook)
        assertTrue(outputsOf(editor, 0).single() is HtmlOutputPane)

        assertTrue(fixture.edt { NotebookTrustManager.getInstance(fixture.project).trustWholeNotebook(fixture.file, notebook) })
        fixture.edt { NotebookCellRefresher.refreshAll(editor) }
        assertEquals("<b>bold</b>", (outputsOf(editor, 0).single() as JcefHtmlOutputPanel).currentHtml)

        // Opened again, the same notebook is trusted from the stored digest; a changed one is not.
        fixture.close(editor)
        val again = fixture.open(notebook)
        fixture.waitFor("the trusted HTML view") { outputsOf(again, 0).singleOrNull() is JcefHtmlOutputPanel }
        fixture.close(again)
        val newCode = "HTML('<i>new</i>')"
        val changed = fixture.open(Notebook(listOf(cell, Cell.Code(null, JsonObject(emptyMap()), Source.AsString(newCode), 2, fixture.run(newCode)))))
        Thread.sleep(500)
        assertTrue(fixture.edt { outputsOf(changed, 1).single() } is HtmlOutputPane)
    }
}
