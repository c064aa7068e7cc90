package ru.sydevex.jupyter.kernel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.settings.IdeManagedServerSettings
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.testing.HostFixture
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path

class ManagedServerTest {
    @Test
    fun `the interpreter catalog finds the machine's python3`(@TempDir dir: Path) = HostFixture().use { fixture ->
        val found = InterpreterCatalog.list(fixture.openProject(dir))
        val python3 = File("/usr/bin/python3").canonicalPath
        assertTrue(found.any { File(it.path).canonicalPath == python3 }, found.toString())
        assertEquals(found.size, found.map { File(it.path).canonicalPath }.toSet().size, found.toString())
    }

    @Test
    fun `a managed server starts, answers its status with its token, and stops`(@TempDir dir: Path) = HostFixture().use { fixture ->
        val project = fixture.openProject(dir)
        JupyterProjectSettings.getInstance(project).setPythonExecutable("/usr/bin/python3")
        // Debian has no JupyterLab: the stand-in module in stubs/python serves `python -m jupyterlab`.
        IdeManagedServerSettings.getInstance(project).environment = "PYTHONPATH=${File("stubs/python").absolutePath};PYTHONDONTWRITEBYTECODE=1"
        val servers = ManagedJupyterServers.getInstance(project)
        val python = PythonInterpreterResolver.resolve(project)!!
        val lab = servers.ensure(python)
        try {
            assertSame(lab, servers.ensure(python))
            assertEquals(200, status(lab.config.normalizedBase, lab.config.authHeader()))
            assertEquals(403, status(lab.config.normalizedBase, null))
        } finally {
            servers.stopAll()
        }
        val deadline = System.currentTimeMillis() + 15_000
        while (lab.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertFalse(lab.isAlive)
    }

    private fun status(base: String, auth: String?): Int {
        val conn = URI.create("$base/api/status").toURL().openConnection() as HttpURLConnection
        auth?.let { conn.setRequestProperty("Authorization", it) }
        return conn.responseCode.also { conn.disconnect() }
    }
}
