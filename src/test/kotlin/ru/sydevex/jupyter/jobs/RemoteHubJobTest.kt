package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.remote.TestHub
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

/** A JupyterHub entry with user name and password: Connect signs in, stores the minted token, spawns and runs. */
class RemoteHubJobTest {
    @Test
    fun `a hub entry signs in, keeps the minted token, spawns the user's server and runs a cell there`(@TempDir dir: Path) = HostFixture().use { f ->
        Files.writeString(dir.resolve("nb.ipynb"), notebook("print(6 * 7)"))
        val project = f.openProject(dir)
        TestHub().use { hub ->
            f.run("answer Add Server", "answer Type=JupyterHub", "answer Server URL=${hub.url}", "answer Username=${hub.user}",
                "answer Password=${hub.password}", "answer Name=Hub", "answer OK", "settings ru.sydevex.jupyter.settings.servers")
            val entry = JupyterServersSettings.getInstance(project).servers.single()
            assertTrue(entry.hub && entry.username == hub.user)
            waitFor("the stored password") { JupyterServerTokens.getPassword(entry.id) == hub.password }
            f.run("open nb.ipynb", "answer Hub   —   ${hub.url}", "action openide.jupyter.remoteConnect")
            waitFor("the hub kernel") { "● Remote: Hub" in f.run("statusbar") }
            assertTrue(JupyterServerTokens.getToken(entry.id)!!.isNotBlank())
            f.run("caret 2", "action openide.jupyter.runCell")
            waitFor("the output") { "\"42\\n\"" in Files.readString(dir.resolve("nb.ipynb")) }
        }
    }
}
