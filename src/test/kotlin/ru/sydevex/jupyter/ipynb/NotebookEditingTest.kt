/*
 * Tests NotebookCleaner and CellModelOps on the Jupyter-saved notebook, whose five cells include
 * two with outputs. NotebookCleaner clears one cell or strips every output, and keeps the sources.
 * CellModelOps works on cell lists and returns new ones, clamping indices that fall out of range.
 * Where an operation has nothing to do, the same instance comes back, which assertSame checks.
 */
package ru.sydevex.jupyter.ipynb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Clearing outputs and the model side of cell editing. */
class NotebookEditingTest {
    private val nb = IpynbJson.parse(javaClass.getResourceAsStream("/notebooks/jupyter-saved.ipynb")!!.readBytes())

    @Test
    fun `outputs are cleared per cell or stripped from the whole notebook`() {
        assertTrue(NotebookCleaner.hasOutputs(nb))
        assertEquals(2, NotebookCleaner.outputCellCount(nb))

        // Two cells carry outputs, so clearing cell 2 leaves one.
        val one = NotebookCleaner.clearCell(nb, 2)
        assertEquals(1, NotebookCleaner.outputCellCount(one))
        // The cleared cell keeps its id, metadata and source, while its execution count becomes
        // null and its outputs an empty list.
        assertEquals(Cell.Code(nb.cells[2].id, nb.cells[2].metadata, nb.cells[2].source, null, emptyList()), one.cells[2])
        // Cell 0 has no outputs, so the notebook instance itself is returned.
        assertSame(nb, NotebookCleaner.clearCell(nb, 0))

        val stripped = NotebookCleaner.strip(nb)
        assertFalse(NotebookCleaner.hasOutputs(stripped))
        assertEquals(nb.cells.map { it.source }, stripped.cells.map { it.source })
        // toDiffText leaves outputs out, so an output value never reaches the diff text.
        assertFalse(NotebookCleaner.toDiffText(nb).contains("2.000015"))
        // With stripping off, preSave hands back the very notebook it was given.
        assertSame(nb, NotebookSaveHooks.preSave(nb, stripOutputsOnSave = false))
    }

    @Test
    fun `cell operations keep ids and clamp their indices`() {
        val ids = nb.cells.map { it.id }
        val inserted = CellModelOps.insert(nb.cells, 1, CellModelOps.Kind.MARKDOWN)
        assertTrue(inserted[1] is Cell.Markdown && inserted[1].id !in ids)
        // The two indices of remove are the ends of an inclusive range, in either order: (1, 1)
        // removes one cell, and (2, 0) later removes cells 0 to 2.
        assertEquals(ids, CellModelOps.remove(inserted, 1, 1).map { it.id })

        // Target 9 in a five-cell list is clamped to the last place, so cell 0 moves to the end.
        assertEquals(listOf(ids[1], ids[2], ids[3], ids[4], ids[0]), CellModelOps.move(nb.cells, 0, 9).map { it.id })
        assertEquals(ids.drop(3), CellModelOps.remove(nb.cells, 2, 0).map { it.id })

        // changeType keeps the id, metadata and source. A cell turned to code gets empty outputs
        // and a null execution count.
        val changed = CellModelOps.changeType(nb.cells, 0, CellModelOps.Kind.RAW)[0]
        assertEquals(Cell.Raw(ids[0], nb.cells[0].metadata, nb.cells[0].source), changed)
        val toCode = CellModelOps.changeType(nb.cells, 1, CellModelOps.Kind.CODE)[1] as Cell.Code
        assertTrue(toCode.outputs.isEmpty() && toCode.executionCount == null)

        // merge at 2 joins cell 3 into cell 2, so id 3 disappears. At index 4 there is no cell
        // below, and the same list is returned.
        assertEquals(ids - ids[3], CellModelOps.merge(nb.cells, 2).map { it.id })
        assertSame(nb.cells, CellModelOps.merge(nb.cells, 4))
        // The first part of a split keeps the original id, so the first two ids stay unchanged.
        val split = CellModelOps.split(nb.cells, 1, CellModelOps.Kind.CODE)
        assertEquals(listOf(ids[0], ids[1]), split.take(2).map { it.id })
        // Pasting three cells after index 4 grows five cells to eight.
        assertEquals(8, CellModelOps.paste(nb.cells, 4, 3, CellModelOps.Kind.CODE).size)
    }
}
