/*
 * Runs the conversion and export actions on EDIT_NB: conversion to a # %% script, import of that
 * script back as a notebook, HTML and PDF export, and New Notebook. Each action writes a file next
 * to its source, and "wait" gives it time to do so before the file is read. The round trip
 * compares only cell type and source, since the script carries nothing else.
 */
package ru.sydevex.jupyter.jobs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

class EditConvertExportTest {
    @Test
    fun `a notebook becomes a percent script and back, HTML and PDF, and New makes one`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("nb.ipynb"), EDIT_NB)
        HostFixture().use { f ->
            f.openProject(dir)
            f.run("open nb.ipynb", "action openide.jupyter.convertToPyScript", "wait 500")
            val script = Files.readString(dir.resolve("nb.py"))
            // Markdown lines get a '# ' prefix, cells are separated by a blank line, and the
            // script ends with a newline.
            assertEquals("# %% [markdown]\n# # Title\n# text\n\n# %%\nprint('hello')\n\n# %%\nx = 41\nx + 1\n", script)
            Files.writeString(dir.resolve("back.py"), script)
            // The script is copied to back.py, so the import writes back.ipynb and leaves nb.ipynb
            // alone.
            f.run("open back.py", "action openide.jupyter.importPyAsNotebook", "wait 500")
            val back = cellsOf(dir.resolve("back.ipynb"))
            // nbformat allows a cell's source as one string or as a list of lines.
            val source = { e: JsonElement -> (e as? JsonArray)?.joinToString("") { it.jsonPrimitive.content } ?: e.jsonPrimitive.content }
            // shape turns each cell into its quoted cell_type followed by its joined source, so a
            // list of lines and a single string of the same text compare equal.
            val shape = { cells: JsonArray -> cells.map { it.jsonObject["cell_type"].toString() + source(it.jsonObject["source"]!!) } }
            assertEquals(shape(cellsOf(dir.resolve("nb.ipynb"))), shape(back))

            f.run("open nb.ipynb", "action openide.jupyter.exportToHtml", "wait 500")
            assertTrue(Files.readString(dir.resolve("nb.html")).contains("print"))
            // PDF export gets the longest wait, and its output becomes the assertion message if
            // the file is missing.
            val pdf = f.run("open nb.ipynb", "action openide.jupyter.exportToPdf", "wait 15000")
            assertTrue(Files.exists(dir.resolve("nb.pdf")), pdf)
            // A PDF file begins with the four bytes %PDF.
            assertEquals("%PDF", String(Files.readAllBytes(dir.resolve("nb.pdf")).copyOf(4)))

            // The reply to the name prompt is queued before the action runs, so New Notebook
            // creates Fresh.ipynb.
            f.run("answer Fresh", "action openide.jupyter.newNotebook")
            assertTrue(Files.readString(dir.resolve("Fresh.ipynb")).contains("\"nbformat\""))
        }
    }
}
