package ru.sydevex.jupyter.kernel

import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.wire.ConnectionFile
import ru.sydevex.jupyter.wire.JupyterWireClient
import java.io.File

class DbgStdinTest {
    @Test
    fun dbg() {
        for (wait in listOf(3000L, 0L)) {
            val c = ConnectionFile.allocate()
            val f = c.writeTempFile()
            val p = KernelLauncher.launch(KernelSpec("p", "p", "python", listOf("/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}"), emptyMap(), ""), f, File.createTempFile("kdbg", ".log"))
            Thread.sleep(wait)
            val w = JupyterWireClient(c)
            Thread.sleep(3000 - wait)
            val client = KernelClient(w)
            val id = client.executeRequest("x = input('Who? ')\nprint(x)", allowStdin = true)
            val m = w.receive(JupyterWireClient.Channel.STDIN, 4000)
            println("wait=$wait stdin got ${m?.msgType}")
            p.destroyForcibly(); w.close()
        }
    }
}
