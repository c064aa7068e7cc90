package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

class EditCellCommandsTest {
    /** Runs [commands] from the caret at [at] (line 5: `print('hello')`) and gives the text after them and after undo. */
    private fun HostFixture.tryThenUndo(at: String, vararg commands: String): Pair<String, String> {
        run("caret $at")
        // "text" comes last, so the final ----- block in the output is the text after the
        // commands, and lastText picks that block.
        val after = lastText(run(*commands, "text"))
        // A single $Undo must revert the whole action, which shows that each cell action is one
        // undoable step.
        val undone = lastText(run("action \$Undo", "text"))
        return after to undone
    }

    @Test
    fun `cell actions edit the cells and undo takes each back`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("nb.ipynb"), EDIT_NB)
        HostFixture().use { f ->
            f.openProject(dir)
            f.run("open nb.ipynb")
            val cases = mapOf(
                "openide.jupyter.addCellAbove" to "#%% md\n# Title\ntext\n#%%\n\n#%%\nprint('hello')\n#%%\nx = 41\nx + 1",
                "openide.jupyter.addCellBelow" to "#%% md\n# Title\ntext\n#%%\nprint('hello')\n#%%\n\n#%%\nx = 41\nx + 1",
                "openide.jupyter.addMarkdownCellBelow" to "#%% md\n# Title\ntext\n#%%\nprint('hello')\n#%% md\n\n#%%\nx = 41\nx + 1",
                "openide.jupyter.deleteCell" to "#%% md\n# Title\ntext\n#%%\nx = 41\nx + 1",
                "openide.jupyter.moveCellUp" to "#%%\nprint('hello')\n#%% md\n# Title\ntext\n#%%\nx = 41\nx + 1",
                "openide.jupyter.moveCellDown" to "#%% md\n# Title\ntext\n#%%\nx = 41\nx + 1\n#%%\nprint('hello')",
                "openide.jupyter.cellTypeToMarkdown" to "#%% md\n# Title\ntext\n#%% md\nprint('hello')\n#%%\nx = 41\nx + 1",
                "openide.jupyter.cellTypeToRaw" to "#%% md\n# Title\ntext\n#%% raw\nprint('hello')\n#%%\nx = 41\nx + 1",
                "openide.jupyter.mergeCellBelow" to "#%% md\n# Title\ntext\n#%%\nprint('hello')\nx = 41\nx + 1",
            )
            // After every case, undo restores EDIT_NB_TEXT, so the next action sees the same three
            // cells.
            for ((id, expected) in cases) {
                val (after, undone) = f.tryThenUndo("5:1", "action $id")
                assertEquals(expected, after, id)
                assertEquals(EDIT_NB_TEXT, undone, "undo of $id")
            }
            // Caret 8:1 is at the start of x + 1, so the split puts a marker before that line and
            // leaves x = 41 and x + 1 in separate cells.
            val (split, splitUndone) = f.tryThenUndo("8:1", "action openide.jupyter.splitCell")
            assertEquals("#%% md\n# Title\ntext\n#%%\nprint('hello')\n#%%\nx = 41\n#%%\nx + 1", split)
            assertEquals(EDIT_NB_TEXT, splitUndone)
            // Caret 2:1 is in the markdown cell. Turned to code, the cell's marker loses its md
            // tag.
            val (toCode, toCodeUndone) = f.tryThenUndo("2:1", "action openide.jupyter.cellTypeToCode")
            assertEquals("#%%\n# Title\ntext\n#%%\nprint('hello')\n#%%\nx = 41\nx + 1", toCode)
            assertEquals(EDIT_NB_TEXT, toCodeUndone)
            val (cut, cutUndone) = f.tryThenUndo("5:1", "action openide.jupyter.cutCell")
            assertEquals("#%% md\n# Title\ntext\n#%%\nx = 41\nx + 1", cut)
            assertEquals(EDIT_NB_TEXT, cutUndone)
            // The copy is taken at 5:1, and the paste runs with the caret at 7:1 in the last cell,
            // so the copy lands after that cell, at the end of the text.
            val (pasted, pasteUndone) = f.tryThenUndo("5:1", "action openide.jupyter.copyCell", "caret 7:1", "action openide.jupyter.pasteCell")
            assertEquals("$EDIT_NB_TEXT\n#%%\nprint('hello')\n", pasted)
            assertEquals(EDIT_NB_TEXT, pasteUndone)
            // Undo gave back the cells' ids, outputs and metadata too: saved, the file is as it was.
            f.run("save")
            // original.ipynb is written from EDIT_NB and parsed by cellsOf, so both sides compare
            // as JSON values, not as raw text.
            assertEquals(cellsOf(dir.resolve("nb.ipynb").resolveSibling("original.ipynb").also { Files.writeString(it, EDIT_NB) }), cellsOf(dir.resolve("nb.ipynb")))
        }
    }

    @Test
    fun `command mode keys, select-all of a cell and the protected marker line`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("nb.ipynb"), EDIT_NB)
        HostFixture().use { f ->
            f.openProject(dir)
            // Escape leaves edit mode for command mode, where single letters act on the cell under
            // the caret.
            f.run("open nb.ipynb", "caret 5:1", "key EditorEscape")
            // In command mode, a adds an empty code cell above.
            assertEquals("#%% md\n# Title\ntext\n#%%\n\n#%%\nprint('hello')\n#%%\nx = 41\nx + 1", lastText(f.run("type a", "text")))
            // dd deletes the cell that was just added, which restores the original text.
            assertEquals(EDIT_NB_TEXT, lastText(f.run("type dd", "text")))
            // b adds an empty code cell below the cell at 5:1.
            assertEquals("#%% md\n# Title\ntext\n#%%\nprint('hello')\n#%%\n\n#%%\nx = 41\nx + 1", lastText(f.run("caret 5:1", "type b", "text")))
            // This deletes the added cell and puts the caret back in the middle cell for the type
            // changes.
            f.run("type dd", "caret 5:1")
            // m turns the cell to markdown, and y in the next step turns it back to code.
            assertEquals("#%% md\n# Title\ntext\n#%% md\nprint('hello')\n#%%\nx = 41\nx + 1", lastText(f.run("type m", "text")))
            assertEquals(EDIT_NB_TEXT, lastText(f.run("type y", "text")))
            // Enter goes back to edit mode, where keys type.
            assertEquals("#%% md\n# Title\ntext\n#%%\nyprint('hello')\n#%%\nx = 41\nx + 1", lastText(f.run("key EditorEnter", "caret 5:1", "type y", "text")))
            // Backspace removes the y typed at 5:1 and restores print('hello').
            f.run("key EditorBackSpace")
            // From inside the middle cell, $SelectAll selects only that cell's source, not the
            // whole document.
            f.run("caret 5:3", "key \$SelectAll")
            var selected: String? = null
            // The selection is read on the EDT, where editor state is accessed.
            f.host.onEdt { selected = f.host.currentEditor()!!.selectionModel.selectedText }
            assertEquals("print('hello')", selected)
            // The marker line `#%%` (line 4) is kept: Delete at the end of the line above and Backspace at the start of
            // the line below don't join it to them.
            f.run("key EditorLeft", "caret 3:5", "key EditorDelete", "caret 5:1", "key EditorBackSpace")
            assertEquals(EDIT_NB_TEXT, lastText(f.run("text")))
        }
    }
}
