package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteNotebookKernel
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.testing.HostFixture
import java.nio.file.Files

class RemoteRestartScratchTry {
    @Test
    fun tryRestarts() = HostFixture().use { f ->
        TestJupyterServer().use { server ->
            Files.createDirectories(server.root.resolve("r"))
            val kernel = RemoteNotebookKernel.obtain(RemoteJupyterClient(server.config), "r/nb.ipynb", null)!!.kernel
            RemoteKernelConnection(server.config, kernel.id).use { conn ->
                conn.connect()
                repeat(25) {
                    val t = System.currentTimeMillis(); conn.restart(); val rm = System.currentTimeMillis() - t
                    val o = conn.executeBlocking("print('after')", 20_000)
                    println("TRY restartMs=$rm ok=${o != null && o.isNotEmpty()}")
                }
            }
        }
        Unit
    }
}
