/*
 * Walks two notebooks through a real Jupyter server. The first starts a kernel and runs a cell,
 * reads input, is interrupted and is restarted. The second attaches to that kernel, sees its
 * variables and is asked before restarting it. The test then disconnects and connects from a plain
 * text file. A RemoteJupyterClient talks to the same server beside the IDE, to read the running
 * kernel's id and to delete every kernel at the end.
 */
package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

/** Notebooks connected to a real Jupyter server's kernels through the actions, by id as the host calls them. */
class RemoteKernelJobsTest {
    @Test
    fun `a notebook runs on a server kernel, a second attaches to it, restarts ask, disconnect unbinds, a probe reports`(@TempDir dir: Path) = HostFixture().use { f ->
        val nb = dir.resolve("nb.ipynb")
        val nb2 = dir.resolve("nb2.ipynb")
        // Cell 0 reads x before any cell defines it, so after a restart it fails first; cell 3
        // sleeps 30 s, so it is still busy when interrupted.
        Files.writeString(nb, notebook("print(x)", "x = 40 + 2\nprint(x)", "name = input('who? ')\nprint('hi', name)", "import time\ntime.sleep(30)"))
        Files.writeString(nb2, notebook("print(x * 2)"))
        f.openProject(dir)
        TestJupyterServer().use { server ->
            val client = RemoteJupyterClient(server.config)
            // The finally block deletes the server's kernels even when a wait times out.
            try {
                f.run("answer Add Server", "answer Server URL=${server.config.baseUrl}", "answer Token=${server.config.token}", "answer Name=Lab",
                    "answer OK", "settings ru.sydevex.jupyter.settings.servers")
                // One kernelspec and nothing running: the kernel is picked without asking.
                f.run("open nb.ipynb", "answer Lab   —   ${server.config.baseUrl}", "action openide.jupyter.remoteConnect")
                waitFor("the remote kernel") { "● Remote: Lab" in f.run("statusbar") }
                f.run("caret 4", "action openide.jupyter.runCell")
                waitFor("cell 1's output") { "\"42\\n\"" in Files.readString(nb) }
                assertTrue("cell 1: TextOutputPanel \"42\"" in f.run("outputs"))
                // The reply to the input() prompt is keyed by its label, who?, and queued before
                // the run that asks.
                f.run("answer who?=Ann", "answer OK", "caret 7", "action openide.jupyter.runCell")
                waitFor("the greeting") { "hi Ann" in Files.readString(nb) }
                // The 1.5 s wait lets the sleep start, so the interrupt lands in running code.
                f.run("caret 10", "action openide.jupyter.runCell", "wait 1500", "action openide.jupyter.interrupt")
                waitFor("the interrupt") { "KeyboardInterrupt" in Files.readString(nb) }
                // This notebook started its kernel: a restart asks nothing, and the cell run right after it, at the
                // top of Run All, has its outputs (the NameError: the restart emptied the namespace).
                val restarted = f.run("action openide.jupyter.restartAndRunAll")
                waitFor("the NameError after restart") { "NameError" in Files.readString(nb) }
                // The returned text must not contain the shared-kernel question.
                assertFalse("started outside this notebook" in restarted, restarted)

                // A second notebook chooses the running kernel; restarting a shared kernel asks first.
                f.run("caret 4", "action openide.jupyter.runCell")
                // After the restart, Run All numbered cell 0 as 1 and stopped at its NameError, so
                // rerunning cell 1 gives it count 2, which sits just before its id in the file.
                waitFor("x again") { Regex("\"execution_count\": 2,\\s*\"id\": \"c1\"").containsMatchIn(Files.readString(nb)) }
                // single() asserts that exactly one kernel runs; the picker shows the first eight
                // characters of its id.
                val kernelId = client.listKernels().single().id.take(8)
                f.run("open nb2.ipynb", "answer Lab   —   ${server.config.baseUrl}", "answer python3   —   $kernelId",
                    "action openide.jupyter.selectKernel")
                waitFor("the kernel choice") { "Kernel on Lab" in f.output }
                waitFor("the attached kernel") { "● Remote: Lab" in f.run("statusbar") }
                // Cancel declines the restart; the returned text still holds the question it
                // asked.
                val asked = f.run("answer Cancel", "action openide.jupyter.restart")
                assertTrue("started outside this notebook" in asked, asked)
                f.run("caret 1", "action openide.jupyter.runCell")
                // 84 is x = 42 from nb's cell 1, doubled, read from the shared kernel.
                waitFor("the shared namespace") { "\"84\\n\"" in Files.readString(nb2) }

                f.run("answer Disconnect from Lab", "action openide.jupyter.selectKernel")
                waitFor("the disconnect") { "● Remote: Lab" !in f.run("statusbar") }

                // From an editor that holds no notebook, connecting probes the server and reports what it found.
                Files.writeString(dir.resolve("notes.txt"), "notes")
                // notes.txt holds no notebook, so the connect only probes the server.
                f.run("open notes.txt", "answer Lab   —   ${server.config.baseUrl}", "action openide.jupyter.remoteConnect")
                waitFor("the probe's report") { "Test run output: connected to remote kernel" in f.output }
            } finally {
                // runCatching per kernel, so one failed delete doesn't skip the rest.
                client.listKernels().forEach { runCatching { client.deleteKernel(it.id) } }
            }
        }
    }
}
