/*
 * Checks IpynbJson on a notebook that Jupyter itself saved. Parsing and writing it again must give
 * the exact bytes back. An edit made through the VirtualDocument percent text must change only
 * that cell's source. Any input that is not an nbformat 4 notebook must raise IpynbParseException.
 */
package ru.sydevex.jupyter.ipynb

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IpynbJsonTest {
    // Written by nbformat.write, as Jupyter saves a notebook.
    private val saved = javaClass.getResourceAsStream("/notebooks/jupyter-saved.ipynb")!!.readBytes()

    @Test
    fun `an unchanged notebook saved by Jupyter is written back to the same bytes`() {
        // Byte-for-byte equality requires the writer to keep the file's key order, indentation and
        // line ends, so an unchanged notebook saves with no diff.
        assertArrayEquals(saved, IpynbJson.write(IpynbJson.parse(saved)))
    }

    @Test
    fun `an edited source lands in its cell with id, metadata and outputs kept`() {
        val nb = IpynbJson.parse(saved)
        // materialize gives the editor text, and derive maps the edited text back onto nb, so that
        // the cells take their ids, metadata and outputs from nb.
        val text = VirtualDocument.materialize(nb).replace("print('hi')", "print('bye')")
        val edited = IpynbJson.parse(IpynbJson.write(VirtualDocument.derive(text, nb)))

        val before = nb.cells[1] as Cell.Code
        val after = edited.cells[1] as Cell.Code
        assertEquals("import sys\nprint('bye')\n1.5e-05 + 2", after.source.text)
        // Copying before with only the new source, and comparing it to after, proves that every
        // other field survived write and parse.
        assertEquals(before.copy(source = after.source), after)
        // With the edited cell taken out of both lists, the rest must be equal, so no other cell
        // changed.
        assertEquals(nb.cells.minus(before), edited.cells.minus(after))
        assertEquals(nb.metadata, edited.metadata)
    }

    @Test
    fun `bytes that are not an nbformat 4 notebook give IpynbParseException`() {
        // In order, the cases are truncated JSON, a top-level array, an nbformat 3 notebook with
        // worksheets, a notebook without cells, and a cell of unknown cell_type. Each text also
        // serves as its assertion message.
        listOf(
            "{\"cells\": [",
            "[]",
            """{"nbformat": 3, "nbformat_minor": 0, "worksheets": []}""",
            """{"nbformat": 4, "nbformat_minor": 5, "metadata": {}}""",
            """{"nbformat": 4, "nbformat_minor": 5, "metadata": {}, "cells": [{"cell_type": "picture", "source": ""}]}""",
        ).forEach { text -> assertThrows<IpynbParseException>(text) { IpynbJson.parse(text.toByteArray()) } }
    }
}
