/*
 * Opens notebooks through the editor fixture and inspects the component tree under the editor. An
 * untrusted markdown cell is previewed in a Swing `JEditorPane`. After the trust action, the same
 * cell is shown in a JCEF panel whose HTML embeds the attachment as a data URI and leaves the math
 * for `renderMathInElement`. The second test checks that double-clicking a preview puts the caret
 * into that cell even after the text above it has changed.
 */
package ru.sydevex.jupyter.platform

import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Source
import javax.swing.JComponent
import java.awt.event.MouseEvent
import javax.swing.JEditorPane

/** A markdown cell's rendered preview in the notebook editor. */
class MarkdownPreviewTest {
    /**
     * The attachment's `image/png` payload, compared only verbatim inside the data URI.
     */
    private val pixel = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

    @Test
    fun `a trusted markdown cell with math and an attachment is shown in the KaTeX view, an untrusted one as plain HTML`() = NotebookEditorFixture().use { fixture ->
        val source = "# Results\n\n![plot](attachment:plot.png)\n\nEnergy \$E = mc^2\$ and \$a_1 * b_1 * c_1\$\n"
        val attachments = Json.parseToJsonElement("""{"plot.png": {"image/png": "$pixel"}}""").jsonObject
        val editor = fixture.open(Notebook(listOf(Cell.Markdown(null, JsonObject(emptyMap()), Source.AsString(source), attachments))))
        val content = editor.contentComponent

        fixture.waitFor("the Swing preview") { content.descendants().any { it is JEditorPane && "Results" in it.text } }
        // Before trust, no KaTeX panel exists.
        assertTrue(content.descendants().none { it is MarkdownMathPanel })

        fixture.host.run("action openide.jupyter.trustNotebook")
        fixture.waitFor("the KaTeX preview") { content.descendants().any { it is MarkdownMathPanel } }
        // Takes the HTML of the first component that `JBCefBrowser.of` recognises;
        // `firstNotNullOf` throws if none does.
        val html = content.descendants().filterIsInstance<JComponent>().firstNotNullOf { JBCefBrowser.of(it)?.html }
        // The `attachment:plot.png` reference is replaced by an inline base64 data URI.
        assertTrue("<img src=\"data:image/png;base64,$pixel\"" in html, html.take(300))
        assertTrue("\$E = mc^2\$" in html && "\$a_1 * b_1 * c_1\$" in html)
        // The asterisks inside the math must not have become emphasis.
        assertFalse("<em>" in html)
        assertTrue("renderMathInElement" in html)
    }

    @Test
    fun `double-clicking a preview edits that cell after text was typed in a cell above it`() = NotebookEditorFixture().use { fixture ->
        val editor = fixture.open(Notebook(listOf("first", "second").map { Cell.Markdown(null, JsonObject(emptyMap()), Source.AsString(it), null) }))
        val content = editor.contentComponent
        // Returns null once the cell has left preview for editing, which the waits below rely on.
        fun preview(text: String) = content.descendants().filterIsInstance<JEditorPane>().firstOrNull { text in it.text }
        fun doubleClick(text: String) = fixture.edt {
            val pane = preview(text)!!
            // Calls the pane's listeners directly on the EDT with a click count of 2 at position
            // 1, 1.
            pane.mouseListeners.forEach { it.mouseClicked(MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)) }
        }
        fixture.waitFor("both previews") { preview("first") != null && preview("second") != null }

        doubleClick("first")
        fixture.waitFor("the first cell in edit") { preview("first") == null }
        // Types into the first cell, which shifts the offsets of the second cell below it.
        fixture.host.run("type more text")
        Thread.sleep(500)
        doubleClick("second")
        fixture.waitFor("the second cell in edit") { preview("second") == null }
        // The second cell is last, so the text from the caret to the end is exactly "second" only
        // if the caret landed at the start of that cell.
        assertEquals("second", fixture.edt { editor.document.text.substring(editor.caretModel.offset) })
    }
}
