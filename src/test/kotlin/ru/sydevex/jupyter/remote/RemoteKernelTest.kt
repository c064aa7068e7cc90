/*
 * Runs a real python3 kernel on a jupyter_server shared by the class. connect creates a folder,
 * obtains a session-owned kernel for a notebook inside it and opens the channels WebSocket, and
 * each test then executes code through executeBlocking. text flattens the outputs into what a
 * reader would see. The tests cover the default kernelspec, token rejection, the working folder,
 * input(), finding a session again, reconnecting after the server drops the socket, and kernel
 * deletion when the owning connection closes.
 */
package ru.sydevex.jupyter.remote

import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.testing.HostFixture
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Kernels of a real jupyter_server, reached over REST and the channels WebSocket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteKernelTest {
    private val fixture = HostFixture()
    private val server = TestJupyterServer()
    private val client = RemoteJupyterClient(server.config)

    @AfterAll
    fun stop() {
        server.close()
        fixture.close()
    }

    /**
     * Joins stream text and plain-text results in output order; any other output counts as "", and
     * null outputs give "".
     */
    private fun text(outputs: List<Output>?): String = outputs.orEmpty().joinToString("") {
        when (it) {
            is Output.Stream -> it.text.text
            is Output.ExecuteResult -> (it.data["text/plain"] as JsonPrimitive).content
            else -> ""
        }
    }

    /** A notebook's kernel, started in a session under [folder]. */
    private fun connect(folder: String): RemoteKernelConnection {
        // The folder must exist on disk because the kernel starts in it, which the cwd test relies
        // on.
        Files.createDirectories(server.root.resolve(folder))
        // owns is true only when this call started the session, which makes the connection
        // responsible for deleting the kernel on close.
        val obtained = RemoteNotebookKernel.obtain(client, "$folder/nb.ipynb", null)!!
        assertTrue(obtained.owns)
        // connect returns false on failure; asserting it stops a test from running on a socket
        // that never opened.
        return RemoteKernelConnection(server.config, obtained.kernel.id).also { assertTrue(it.connect()) }
    }

    @Test
    fun `kernelspecs come with the server's default`() {
        val specs = client.listKernelspecsWithDefault()
        assertEquals("python3", specs.defaultName)
        assertTrue(specs.specs.any { it.name == "python3" && it.language == "python" }, specs.toString())
    }

    @Test
    fun `a wrong token is rejected`() {
        val e = assertThrows(RemoteHttpException::class.java) { RemoteJupyterClient(server.config.copy(token = "wrong")).listKernels() }
        assertTrue(e.isAuthRejected, e.message)
    }

    @Test
    fun `a notebook's kernel runs in its folder, answers input() and is found again by its session`() = connect("work").use { conn ->
        val outputs = conn.executeBlocking("import os\nprint(os.getcwd())\n6 * 7", timeoutMs = 30_000)
        // toRealPath resolves links in the temp path, because os.getcwd reports the resolved
        // folder.
        assertTrue(text(outputs).startsWith(server.root.resolve("work").toRealPath().toString() + "\n"), text(outputs))
        // 6 * 7 is the last expression, so its value 42 arrives as an execute result after the
        // printed cwd line.
        assertTrue(text(outputs).endsWith("42"), text(outputs))
        assertEquals(1, conn.executionCount)
        val prompts = mutableListOf<String>()
        // The callback receives the prompt and returns the reply, so "Ann" plus "!" prints
        // "Ann!\n".
        val answered = conn.executeBlocking("print(input('name? ') + '!')", 30_000, onInputRequest = { p, _ -> prompts += p; "Ann" })
        assertEquals(listOf("name? "), prompts)
        assertEquals("Ann!\n", text(answered))
        // The path is given with a leading slash this time and still finds the same session; owns
        // is false because that session already existed.
        val again = RemoteNotebookKernel.obtain(client, "/work/nb.ipynb", null)!!
        assertEquals(conn.kernelId to false, again.kernel.id to again.owns)
    }

    @Test
    fun `the connection comes back after the server drops its socket`() = connect("drop").use { conn ->
        conn.executeBlocking("y = 5", 30_000)
        // jupyter_server closes an open socket when another one opens with the same session id.
        val url = server.config.channelsWsUrl(conn.kernelId) + "?session_id=" + URLEncoder.encode(conn.transport.session, Charsets.UTF_8)
        val other = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", server.config.authHeader()!!)
            .buildAsync(URI.create(url), object : WebSocket.Listener {}).get(10, TimeUnit.SECONDS)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 s until the connection notices the drop and reconnects.
        while (conn.reconnectCount == 0 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // The second socket is aborted only after the wait, and the test then requires exactly one
        // reconnect.
        other.abort()
        assertEquals(1, conn.reconnectCount)
        assertTrue(conn.isOpen)
        assertFalse(conn.isKernelGone)
        // y still being 5 shows the same kernel, with its state, is in use after the reconnect.
        assertEquals("5", text(conn.executeBlocking("y", 30_000)))
    }

    @Test
    fun `closing an owned connection deletes its kernel`() {
        val conn = connect("owned")
        val id = conn.kernelId
        conn.close()
        val deadline = System.currentTimeMillis() + 20_000
        // Keeps polling while the answer is true or null and stops only on a definite false,
        // giving the server up to 20 s to remove the kernel.
        while (client.kernelExists(id) != false && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(false, client.kernelExists(id))
    }
}
