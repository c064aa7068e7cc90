/*
 * Checks that notebooks are compared by cell source alone, with outputs left out. The first test
 * selects two files in the project view and runs compareNotebooks. The second shows a platform
 * diff request over two ipynb texts. Both read what the fixture printed of the diff, including
 * which viewer was chosen.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileTypes.FileTypeManager
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

class EditDiffTest {
    @Test
    fun `compare notebooks shows the sources' difference without outputs`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("a.ipynb"), EDIT_NB)
        // b differs from a in a source (x = 40) and in an output's text (bye), and only the first
        // of these may show.
        Files.writeString(dir.resolve("b.ipynb"), EDIT_NB.replace("x = 41", "x = 40").replace("hello\\n", "bye\\n"))
        HostFixture().use { f ->
            f.openProject(dir)
            // node selects both files in the project view, which gives the action its two inputs.
            val out = f.run("node a.ipynb b.ipynb", "action openide.jupyter.compareNotebooks", "wait 1000")
            assertTrue(out.contains("Notebook Diff"), out)
            assertTrue(out.contains("-x = 41\n+x = 40"), out)
            // bye occurs only in an output, so its absence shows that outputs were left out.
            assertFalse(out.contains("bye"), out)
        }
    }

    @Test
    fun `a diff of two notebook texts is shown as clean sources`(@TempDir dir: Path) {
        HostFixture().use { f ->
            val project = f.openProject(dir)
            val ipynb = FileTypeManager.getInstance().getFileTypeByExtension("ipynb")
            val factory = DiffContentFactory.getInstance()
            // Both contents are created with the ipynb file type, so the platform picks the
            // notebook diff tool. HEAD and Local are the titles of the two sides.
            val request = SimpleDiffRequest("nb.ipynb", factory.create(project, EDIT_NB, ipynb),
                factory.create(project, EDIT_NB.replace("print('hello')", "print('bye')").replace("<b>42</b>", "<i>42</i>"), ipynb), "HEAD", "Local")
            f.host.onEdt { DiffManager.getInstance().showDiff(project, request) }
            val out = f.output
            assertTrue(out.contains("[diff] nb.ipynb (Jupyter Notebook Diff (clean source))"), out)
            assertTrue(out.contains("-print('hello')\n+print('bye')"), out)
            // The changed HTML output must not appear in the source diff.
            assertFalse(out.contains("<i>42</i>"), out)
        }
    }
}
