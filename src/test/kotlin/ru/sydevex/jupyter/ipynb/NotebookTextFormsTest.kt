/*
 * Checks the two text forms of a notebook. VirtualDocument builds the #%% document the editor
 * shows, with each cell under a marker line tagged md or raw for non-code cells. PercentConverter
 * builds the # %% script, where non-code text is commented out with '# '. Each form is converted
 * back and compared with the model, including added cells, joined cells and text placed before the
 * first marker.
 */
package ru.sydevex.jupyter.ipynb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The percent document the editor works on, and the `# %%` script conversion. */
class NotebookTextFormsTest {
    private val nb = IpynbJson.parse(javaClass.getResourceAsStream("/notebooks/jupyter-saved.ipynb")!!.readBytes())

    @Test
    fun `the virtual document holds each cell under its marker and derives edits back`() {
        val text = VirtualDocument.materialize(nb)
        assertTrue(text.startsWith("#%% md\n# Заголовок\n"))
        assertTrue(text.contains("\n#%%\n1/0\n#%% raw\nraw text\n#%%\n"))
        // Deriving the untouched text gives back a notebook equal to nb, so the round trip loses
        // nothing.
        assertEquals(nb, VirtualDocument.derive(text, nb))

        // The last cell becomes markdown, and a new code cell is typed after it.
        val edited = VirtualDocument.derive(text.removeSuffix("#%%\n") + "#%% md\n## Done\n#%%\nprint(1)", nb)
        // The five cells become six: the old last cell turns to markdown, and a new code cell
        // follows it.
        assertEquals(6, edited.cells.size)
        // The retyped cell keeps the old cell's id and metadata, with its source held as a list of
        // lines. The new cell has no counterpart in nb, so it gets a null id, empty metadata and a
        // single-string source.
        assertEquals(Cell.Markdown(nb.cells[4].id, nb.cells[4].metadata, Source.AsLines(listOf("## Done")), null), edited.cells[4])
        assertEquals(Cell.Code(null, EMPTY_JSON_OBJECT, Source.AsString("print(1)"), null, emptyList()), edited.cells[5])

        // Removing the markers of the last two cells joins them into the raw cell before them.
        val joined = VirtualDocument.derive(text.replace("#%%\n1/0\n", ""), nb)
        // The five cells become four.
        assertEquals(4, joined.cells.size)
    }

    @Test
    fun `a notebook converts to a percent script and back`() {
        val py = PercentConverter.toPercent(nb)
        assertTrue(py.startsWith("# %% [markdown]\n# # Заголовок\n"))
        assertTrue(py.contains("# %% [raw]\n# raw text\n#\n"))

        // Text before the first marker becomes a code cell of its own, so the script yields six
        // cells, with the original five shifted along by one.
        val back = PercentConverter.fromPercent("import os\n\n$py")
        assertEquals(listOf("code", "markdown", "code", "code", "raw", "code"), back.cells.map(NotebookCleaner::typeOf))
        assertEquals("import os", back.cells[0].source.text)
        assertEquals(nb.cells[0].source.text, back.cells[1].source.text)
        assertEquals(nb.cells[2].source.text, back.cells[3].source.text)

        // Minor version 4 stands for a notebook from before cell ids. Migration raises it to 5 and
        // gives all six cells distinct ids, as nbformat 4.5 requires.
        val migrated = IpynbJson.migrateToNbformat45(back.copy(nbformatMinor = 4))
        assertEquals(5, migrated.nbformatMinor)
        assertEquals(6, migrated.cells.mapNotNull { it.id }.toSet().size)
    }
}
