/*
 * Checks the conflict guard of AtomicNotebookSaver, where bytes recorded as a file's baseline
 * decide whether a later save may overwrite it. The test writes a notebook and records its bytes
 * as the baseline. A first save succeeds and moves the baseline to the saved bytes. A write made
 * behind the saver's back then makes the next persist fail: the disk is left as it is, and the
 * file is published on SaveConflictListener.TOPIC. Recording the new disk bytes as the baseline
 * lifts the refusal.
 */
package ru.sydevex.jupyter.ipynb

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

class AtomicNotebookSaverTest {

    @Test
    fun `a save after the file changed on disk is refused and published on its topic`(@TempDir dir: Path) = HostFixture().use {
        val path = dir.resolve("a.ipynb")
        val opened = IpynbJson.write(Notebook.empty())
        Files.write(path, opened)
        // refreshAndFindFileByPath makes the virtual file system pick up a file that was just
        // written through java.nio.
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())!!
        AtomicNotebookSaver.recordBaseline(file, opened)
        // Every refused file lands in this list, so the final check can show the conflict was
        // published once, for this file.
        val refused = mutableListOf<VirtualFile>()
        ApplicationManager.getApplication().messageBus.connect()
            .subscribe(AtomicNotebookSaver.SaveConflictListener.TOPIC, AtomicNotebookSaver.SaveConflictListener { refused += it })

        val saved = IpynbJson.write(NotebookCleaner.strip(Notebook.empty()))
        assertTrue(AtomicNotebookSaver.persistBytes(file, saved))
        assertArrayEquals(saved, Files.readAllBytes(path))
        // A successful save makes the saved bytes the baseline, so the later disk change is judged
        // against them rather than against the bytes first opened.
        assertTrue(AtomicNotebookSaver.isBaseline(file, saved))

        Files.writeString(path, "changed outside")
        // The disk no longer matches the baseline, so persist returns false and writes nothing.
        assertFalse(AtomicNotebookSaver.persist(file, Notebook.empty()))
        assertEquals("changed outside", Files.readString(path))
        assertEquals(listOf(file), refused)
        assertTrue(AtomicNotebookSaver.isSaveRefused(file))

        // Once the user resolves against the new disk state, saving goes through again.
        AtomicNotebookSaver.recordBaseline(file, Files.readAllBytes(path))
        assertTrue(AtomicNotebookSaver.persistBytes(file, saved))
        assertFalse(AtomicNotebookSaver.isSaveRefused(file))
    }
}
