/*
 * Opens a notebook of five code cells and runs all of them with the real kernel. It then checks
 * the component that each output factory placed under each cell. The last cell's traceback is also
 * used to check that activating a frame's link opens that frame's file at its line.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.output.DataFrameOutputPanel
import ru.sydevex.jupyter.output.TracebackHtml
import java.io.File
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.event.HyperlinkEvent

/** The components the registered output factories make for real outputs of a kernel, under their code cells. */
class NotebookOutputsTest {
    /**
     * Builds PNG bytes by hand: each chunk is its length, type, data and CRC32, and the header
     * declares a width of 3 and a height of 2. The image is displayed as a raw base64 `image/png`
     * bundle.
     */
    private val png = """
        import struct, zlib, base64
        def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        raw = b''.join(b'\x00' + b'\xff\x00\x00' * 3 for _ in range(2))
        png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 3, 2, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
        display({'image/png': base64.b64encode(png).decode()}, raw=True)
    """.trimIndent()

    @Test
    fun `each kind of output gets the component of its factory`() = NotebookEditorFixture().use { fixture ->
        val codes = listOf(
            "print('out')\nimport sys\nprint('err', file=sys.stderr)",
            "import pandas as pd\npd.DataFrame({'n': [1, 2, 3]})",
            png,
            "display({'application/json': {'a': [1, 2]}}, raw=True)",
            "import json\njson.loads('{')",
        )
        // The cells' ordinals 0 to 4 follow the order of `codes`.
        val editor = fixture.open(Notebook(codes.map { Cell.Code(null, JsonObject(emptyMap()), Source.AsString(it), null, emptyList()) }))
        fixture.runAll()
        // The traceback component may appear after the save that `runAll` waits for.
        fixture.waitFor("the traceback") { outputsOf(editor, 4).isNotEmpty() }

        // The destructuring requires at least two panels: stdout and stderr each get their own.
        val (out, err) = outputsOf(editor, 0).map { it as TextOutputPanel }
        assertEquals(listOf("out\n", "err\n"), listOf(out.text, err.text))
        // Stderr is told apart by its text colour.
        assertNotEquals(out.descendants().filterIsInstance<JTextArea>().single().foreground, err.descendants().filterIsInstance<JTextArea>().single().foreground)

        val table = outputsOf(editor, 1).single().let { it as DataFrameOutputPanel }.descendants().filterIsInstance<JTable>().first()
        assertEquals(3, table.rowCount)

        val icon = (outputsOf(editor, 2).single() as JLabel).icon as ImageIcon
        // The icon's size matches the 3 by 2 header of the generated image.
        assertEquals(3 to 2, icon.iconWidth to icon.iconHeight)

        assertEquals(Json.parseToJsonElement("""{"a": [1, 2]}"""), (outputsOf(editor, 3).single() as JsonTreePanel).currentElement)

        val pane = outputsOf(editor, 4).single() as TracebackPane
        // The frames are rebuilt from the saved error, so link indices match the ones the pane
        // rendered.
        val frames = TracebackHtml.render(fixture.saved.cells[4].let { (it as Cell.Code).outputs.single() as Output.Error }).frames
        // The first frame that is a real file on disk, skipping the cell's own frames.
        val i = frames.indexOfFirst { File(it.filePath).isFile }
        // The `oide:` link names a frame by its index.
        fixture.edt { pane.fireHyperlinkUpdate(HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "oide:$i")) }
        fixture.waitFor("the frame's file") { FileEditorManager.getInstance(fixture.project).selectedTextEditor?.virtualFile?.path == frames[i].filePath }
        val opened = fixture.edt { FileEditorManager.getInstance(fixture.project).selectedTextEditor!! }
        // Frame lines count from 1, while the caret's logical line counts from 0.
        assertEquals(frames[i].line - 1, opened.caretModel.logicalPosition.line)
        // A line above 1 keeps the caret check from passing by staying at the start of the file.
        assertTrue(frames[i].line > 1)
    }
}
