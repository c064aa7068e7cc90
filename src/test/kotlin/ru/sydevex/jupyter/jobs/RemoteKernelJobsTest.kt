package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

/** A notebook connected to a real Jupyter server's kernel through the actions, by id as the host calls them. */
class RemoteKernelJobsTest {
    @Test
    fun `a notebook runs on a server kernel, asks input, interrupts, restarts and disconnects`(@TempDir dir: Path) = HostFixture().use { f ->
        val nb = dir.resolve("nb.ipynb")
        Files.writeString(nb, notebook("x = 40 + 2\nprint(x)", "name = input('who? ')\nprint('hi', name)", "import time\ntime.sleep(30)", "print(x)"))
        f.openProject(dir)
        TestJupyterServer().use { server ->
            val client = RemoteJupyterClient(server.config)
            try {
                f.run("answer Add Server", "answer Server URL=${server.config.baseUrl}", "answer Token=${server.config.token}", "answer Name=Lab",
                    "answer OK", "settings ru.sydevex.jupyter.settings.servers", "wait 500")
                println(f.run("open nb.ipynb", "answer 0", "action openide.jupyter.remoteConnect", "wait 4000", "statusbar"))
                println(f.run("caret 2", "action openide.jupyter.runCell", "wait 3000", "outputs", "statusbar"))
                println(f.run("answer who?=Ann", "answer OK", "caret 5", "action openide.jupyter.runCell", "wait 3000", "outputs"))
                println(f.run("caret 8", "action openide.jupyter.runCell", "wait 1500", "action openide.jupyter.interrupt", "wait 2000", "outputs"))
                println(f.run("action openide.jupyter.restart", "wait 6000", "caret 11", "action openide.jupyter.runCell", "wait 4000", "outputs"))
                println(f.run("action openide.jupyter.selectKernel"))
                println(Files.readString(nb))
            } finally {
                client.listKernels().forEach { runCatching { client.deleteKernel(it.id) } }
            }
        }
    }
}
