/*
 * Covers a remote kernel as an execution target and the settings page of one server entry, with
 * one host, project and jupyter_server shared by the class. The busy test runs a two-second sleep
 * on another thread and watches the target from the test thread. The page test runs on the event
 * dispatch thread, builds the page's Swing component, finds the name field by its starting text,
 * and checks the modified flag around apply.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteNotebookKernel
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.jupyter.settings.JupyterServersSettings.ServerEntry
import ru.sydevex.jupyter.ui.settings.RemoteServerConfigurable
import ru.sydevex.testing.HostFixture
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.JTextField

/** A remote server's kernel as a run target, and its settings page. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteServerPagesTest {
    private val fixture = HostFixture()
    /**
     * The project is opened in the host before the server starts.
     */
    private val project: Project = fixture.openProject(Files.createTempDirectory("servers-project"))
    private val server = TestJupyterServer()

    @AfterAll
    fun stop() {
        server.close()
        fixture.close()
    }

    @Test
    fun `a connected remote kernel counts as busy only while it runs a cell`() {
        Files.createDirectories(server.root.resolve("busy"))
        val kernel = RemoteNotebookKernel.obtain(RemoteJupyterClient(server.config), "busy/nb.ipynb", null)!!.kernel
        RemoteKernelConnection(server.config, kernel.id).use { conn ->
            assertTrue(conn.connect())
            val target = RemoteExecutionTarget(conn)
            assertFalse(target.isBusy)
            val pool = Executors.newSingleThreadExecutor()
            // execute blocks until the cell ends, so it runs on a single-thread pool while this
            // thread watches isBusy during the 2 s sleep.
            val run = pool.submit<Any> { target.execute("import time; time.sleep(2)", timeoutMs = 30_000) }
            val deadline = System.currentTimeMillis() + 10_000
            // The busy flag may not be set the moment submit returns, so this polls for up to 10
            // s.
            while (!target.isBusy && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(target.isBusy)
            // Waits for the cell to finish; after that the target must be idle but still alive.
            run.get(30, TimeUnit.SECONDS)
            assertFalse(target.isBusy)
            assertTrue(target.isAlive)
            pool.shutdown()
        }
    }

    @Test
    fun `a renamed server page is no longer modified once applied`() = EventQueue.invokeAndWait {
        val entry = ServerEntry("s1", "Lab", server.config.baseUrl)
        val page = RemoteServerConfigurable(project, entry, Runnable {})
        // Walks the whole component tree and picks the text field that shows the entry's name.
        val name = descendants(page.createComponent()).filterIsInstance<JTextField>().first { it.text == "Lab" }
        assertFalse(page.isModified())
        name.text = "Team Lab"
        assertTrue(page.isModified())
        // apply writes the field into the entry, after which the page matches the entry again.
        page.apply()
        assertEquals("Team Lab", entry.name)
        assertFalse(page.isModified())
    }

    /**
     * Depth-first and root first, covering every nested container.
     */
    private fun descendants(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { descendants(it) } ?: emptyList())
}
