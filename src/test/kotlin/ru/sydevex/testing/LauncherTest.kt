package ru.sydevex.testing

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LauncherTest {
    @Test
    fun `typing then save changes the file on disk, and an unknown action is reported`(@TempDir dir: Path) {
        val file = dir.resolve("notes.txt")
        Files.writeString(file, "hello\nsecond line\n")
        HostFixture(unitTestMode = false).use { fixture ->
            fixture.openProject(dir)
            val out = fixture.run("open notes.txt", "caret 1:6", "type , world", "save", "action no.such.action")
            assertEquals("hello, world\nsecond line\n", Files.readString(file))
            assertTrue(out.contains("unknown action: no.such.action"), out)
        }
    }
}
