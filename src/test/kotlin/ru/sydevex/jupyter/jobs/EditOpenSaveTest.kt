/*
 * Opens, edits and saves notebooks through the fixture and checks the files on disk. A notebook
 * opens as its percent text, with an output panel per cell. A file that does not parse opens as
 * text that typing and saving leave unchanged. Saving rewrites only the edited cell, keeps the
 * POSIX mode, and strips outputs when the project setting asks for it. A disk change made while an
 * edit is pending raises the platform's reload question, answered first with the disk content and
 * then with the merge view keeping the IDE's text.
 */
package ru.sydevex.jupyter.jobs

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.intellij.openapi.vfs.LocalFileSystem
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

class EditOpenSaveTest {
    @Test
    fun `a notebook opens with its cells and outputs, a broken one as read-only text`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("nb.ipynb"), EDIT_NB)
        Files.writeString(dir.resolve("broken.ipynb"), "{\"cells\": [")
        HostFixture().use { f ->
            f.openProject(dir)
            // outputs lists each cell's panel: none for the markdown cell, a text panel for the
            // stream, and an HTML pane for the result that has text/html.
            val out = f.run("open nb.ipynb", "text", "outputs")
            assertEquals(EDIT_NB_TEXT, lastText(out))
            assertTrue(out.contains("cell 0: (no outputs)\ncell 1: TextOutputPanel \"hello\"\ncell 2: HtmlOutputPane \"42\""), out)
            // Typing at 1:3 in the broken file is refused, so the editor and the file both keep
            // the JSON fragment.
            val broken = f.run("open broken.ipynb", "caret 1:3", "type x", "text", "save")
            assertEquals("{\"cells\": [", lastText(broken))
            assertEquals("{\"cells\": [", Files.readString(dir.resolve("broken.ipynb")))
        }
    }

    @Test
    fun `saving changes the edited cell only, keeps the file's mode, strips outputs when set, and a change on disk is offered back or merged`(@TempDir dir: Path) {
        val file = dir.resolve("nb.ipynb")
        Files.writeString(file, EDIT_NB)
        // A group-writable mode is set, so the check after saving shows that the file keeps it.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-r--"))
        val before = cellsOf(file)
        HostFixture().use { f ->
            val project = f.openProject(dir)
            // Caret 7:6 sits between the 4 and the 1 of x = 41, so typing 0 gives x = 401.
            f.run("open nb.ipynb", "caret 7:6", "type 0", "save")
            val after = cellsOf(file)
            // The two untouched cells equal their JSON from before, so the save rewrote only cell
            // 2, and kept its outputs.
            assertEquals(listOf(before[0], before[1]), listOf(after[0], after[1]))
            assertEquals("[\"x = 401\\n\",\"x + 1\"]", after[2].jsonObject["source"].toString())
            assertEquals(before[2].jsonObject["outputs"], after[2].jsonObject["outputs"])
            assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))

            // update gets a copy of the state with stripping on, and the next save applies it.
            JupyterProjectSettings.getInstance(project).let { it.update(it.state.copy(stripOutputsOnSave = true)) }
            // Typing '# ' in the middle cell marks the document modified, so the save writes the
            // file.
            f.run("caret 5:1", "type # ", "save")
            // Cells without an outputs key, like the markdown one, count as empty.
            assertTrue(cellsOf(file).all { it.jsonObject["outputs"]?.jsonArray?.isEmpty() ?: true }, Files.readString(file))

            // Meanwhile another program changes the file while the IDE holds an edit.
            f.run("type y")
            Files.writeString(file, EDIT_NB.replace("x = 41", "x = 7"))
            // The answer is queued before the refresh that raises the question.
            f.run("answer Load File System Changes")
            // refresh with asynchronous false makes the file system notice the write at once.
            f.host.onEdt { LocalFileSystem.getInstance().findFileByNioFile(file)!!.refresh(false, false, null) }
            // The question waits for 10 s without input.
            val deadline = System.currentTimeMillis() + 15_000
            // Polls the fixture output, for at most 15 s, until it holds the question's line with
            // the chosen answer.
            while (!f.output.contains("Load File System Changes /") && System.currentTimeMillis() < deadline) Thread.sleep(200)
            val out = f.run("text")
            // Show Difference was among the offered choices, and the editor now holds the disk's x
            // = 7.
            assertTrue(f.output.contains("Show Difference"), f.output)
            assertTrue(lastText(out).contains("x = 7"), out)

            // A copy with Windows line ends in a cell changes on disk too; the merge view opens and keeps the IDE's edit.
            f.run("caret 5:1", "type #merged")
            // \r\n in the Kotlin string writes a JSON escape, so the CRLF ends up inside the
            // cell's source and not in the file's own lines.
            Files.writeString(file, EDIT_NB.replace("x = 41\\n", "x = 8\\r\\n"))
            // Two answers are queued: first open the difference, then keep the memory content in
            // it.
            f.run("answer Show Difference", "answer Save Memory Content")
            f.host.onEdt { LocalFileSystem.getInstance().findFileByNioFile(file)!!.refresh(false, false, null) }
            val mergeDeadline = System.currentTimeMillis() + 15_000
            // Polls, for at most 15 s, until the saved file contains the IDE's #merged edit.
            while ("#merged" !in Files.readString(file) && System.currentTimeMillis() < mergeDeadline) Thread.sleep(200)
            assertTrue("#merged" in Files.readString(file), f.output)
        }
    }
}
