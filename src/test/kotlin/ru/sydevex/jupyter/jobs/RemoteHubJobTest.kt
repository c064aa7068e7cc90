/*
 * Adds a JupyterHub server through the settings page, then connects a notebook to it with the
 * remote-connect action, checking what JupyterServerTokens and RemoteKernelManager hold at each
 * step. Replies are queued with "answer" commands ahead of the command that raises the dialog, so
 * each f.run lists replies first and the trigger last. Between connects, the password and token
 * are swapped directly in the token store to force first a refused sign-in and then a token
 * refresh.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.jupyter.remote.RemoteKernelManager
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
            // single() also fails if OK saved no entry or more than one.
            val entry = JupyterServersSettings.getInstance(project).servers.single()
            assertTrue(entry.hub && entry.username == hub.user)
            // Polled, so a password written to the store after the dialog closes still counts.
            waitFor("the stored password") { JupyterServerTokens.getPassword(entry.id) == hub.password }
            // A wrong password is refused; a stale token gives way to one minted with the password, which the next connect keeps.
            JupyterServerTokens.setPassword(entry.id, "wrong")
            // The popup item must match exactly: server name, three spaces, a dash, three spaces,
            // then the URL.
            f.run("open nb.ipynb", "answer Hub   —   ${hub.url}", "action openide.jupyter.remoteConnect")
            waitFor("the refusal", { f.output }) { "JupyterHub rejected the sign-in for '${hub.user}'" in f.output }
            JupyterServerTokens.setPassword(entry.id, hub.password)
            // A non-blank token the hub won't accept must give way to a sign-in with the password.
            JupyterServerTokens.setToken(entry.id, "not-a-token")
            f.run("answer Hub   —   ${hub.url}", "action openide.jupyter.remoteConnect")
            waitFor("the hub kernel") { "● Remote: Hub" in f.run("statusbar") }
            val token = JupyterServerTokens.getToken(entry.id)!!
            // A blank or unchanged token would mean no new token was minted and stored; the token
            // is the failure message.
            assertTrue(token.isNotBlank() && token != "not-a-token", token)
            val url = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("nb.ipynb"))!!.url
            // Kernels are looked up by the notebook's VFS URL, and the base URL is the hub URL
            // plus /user/<name>.
            assertEquals("${hub.url}/user/${hub.user}", RemoteKernelManager.getInstance(project).get(url)!!.baseUrl)
            f.run("caret 2", "action openide.jupyter.runCell")
            // The file stores the output as a JSON string, so the match includes its quotes and an
            // escaped newline.
            waitFor("the output") { "\"42\\n\"" in Files.readString(dir.resolve("nb.ipynb")) }
            f.run("answer Disconnect from Hub", "action openide.jupyter.selectKernel")
            waitFor("the disconnect") { RemoteKernelManager.getInstance(project).get(url) == null }
            f.run("answer Hub   —   ${hub.url}", "answer Python 3 (ipykernel)   —   python3", "action openide.jupyter.remoteConnect")
            waitFor("the hub kernel again") { RemoteKernelManager.getInstance(project).get(url) != null }
            // The reconnect reused the stored token instead of minting another.
            assertEquals(token, JupyterServerTokens.getToken(entry.id))
        }
    }
}
