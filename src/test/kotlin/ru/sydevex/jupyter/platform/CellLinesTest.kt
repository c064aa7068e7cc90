/*
 * Checks how a percent-format document is split into cells. Before a provider is installed, the
 * resolver returns null. After `JupyterPythonCellLinesProvider` is installed, text before the
 * first marker becomes a raw cell. A later edit fires one interval event and renumbers the
 * ordinals from 0.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.editor.impl.DocumentImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Each cell is compared as its ordinal, its kind and the range of its first to last line.
 */
class CellLinesTest {
    private fun cells(doc: DocumentImpl) = NotebookCellInfoResolver.allCells(doc).map { Triple(it.ordinal, it.kind, it.firstLine..it.lastLine) }

    @Test
    fun `a percent document's cells follow its markers, with a preamble as a raw cell`() {
        val doc = DocumentImpl("import os\n#%%\nx = 1\n#%% md\n# Title\n#%% raw\n#%% \nraw\n")
        // A plain document has no cell lines until a provider is installed on it.
        assertNull(NotebookCellInfoResolver.allCellsOrNull(doc))
        NotebookCellLinesProvider.install(doc, JupyterPythonCellLinesProvider())
        assertEquals(listOf(
            Triple(0, NotebookCellKind.RAW, 0..0), Triple(1, NotebookCellKind.CODE, 1..2),
            Triple(2, NotebookCellKind.MARKDOWN, 3..4), Triple(3, NotebookCellKind.RAW, 5..8),
        ), cells(doc))
        // A cell's content text leaves out its marker line.
        assertEquals("# Title", NotebookCellInfoResolver.cellAt(doc, 4)!!.contentText)
        assertEquals("#%% \nraw\n", NotebookCellInfoResolver.cellAt(doc, 6)!!.contentText)

        val changes = mutableListOf<Boolean>()
        // Records the `isIntervalsChanged` flag of every interval event that follows.
        NotebookCellLines.get(doc).intervalListeners.addListener { changes += it.isIntervalsChanged }
        // Removing the preamble removes the raw cell, and the edit gives exactly one event, with
        // changed intervals.
        doc.deleteString(0, "import os\n".length)
        assertEquals(listOf(true), changes)
        assertEquals(listOf(NotebookCellKind.CODE, NotebookCellKind.MARKDOWN, NotebookCellKind.RAW), cells(doc).map { it.second })
        // The remaining cells are renumbered from 0.
        assertEquals(listOf(0, 1, 2), cells(doc).map { it.first })

        doc.setText("no markers\nat all")
        assertEquals(listOf(Triple(0, NotebookCellKind.RAW, 0..1)), cells(doc))
    }
}
