package ru.sydevex.jupyter.jobs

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
        Files.writeString(dir.resolve("b.ipynb"), EDIT_NB.replace("x = 41", "x = 40").replace("hello\\n", "bye\\n"))
        HostFixture().use { f ->
            f.openProject(dir)
            val out = f.run("node a.ipynb b.ipynb", "action openide.jupyter.compareNotebooks", "wait 1000")
            assertTrue(out.contains("Notebook Diff"), out)
            assertTrue(out.contains("-x = 41\n+x = 40"), out)
            assertFalse(out.contains("bye"), out)
        }
    }
}
