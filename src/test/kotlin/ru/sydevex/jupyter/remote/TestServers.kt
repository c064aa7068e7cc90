/*
 * Starts real Jupyter servers as child processes for tests. TestProcess launches a command in a
 * folder, logs it to server.log there, polls a URL until it answers 200, and on close kills the
 * whole process tree and deletes the folder. TestJupyterServer and TestHub pick free ports and
 * build their settings, then block in init until the server answers, so a constructed object is
 * ready to use.
 */
package ru.sydevex.jupyter.remote

import ru.sydevex.jupyter.settings.RemoteServerConfig
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A server process started in [dir] for a test, stopped with everything it started on close. */
class TestProcess(private val dir: Path, command: List<String>, env: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * stdout and stderr go together into server.log inside dir; the extra environment is added
     * before start.
     */
    private val process: Process = ProcessBuilder(command).directory(dir.toFile())
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile())
        .also { it.environment().putAll(env) }.start()

    /** Waits (bounded) until [url] answers 200. */
    fun awaitOk(url: String, auth: String? = null) {
        // Waits at most 60 s. Each attempt first checks that the process is alive, so a server
        // that crashed fails at once and shows its log.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            check(process.isAlive) { "server exited: " + Files.readString(dir.resolve("server.log")) }
            // Connection errors while the server is still starting become null and count as not
            // ready.
            val code = runCatching {
                val c = URI.create(url).toURL().openConnection() as HttpURLConnection
                auth?.let { c.setRequestProperty("Authorization", it) }
                // Reading responseCode sends the request; the connection is then closed on every
                // attempt.
                c.responseCode.also { c.disconnect() }
            }.getOrNull()
            if (code == 200) return
            Thread.sleep(200)
        }
        error("no answer from $url")
    }

    override fun close() {
        // The children are listed before destroy, because once the parent is gone they can no
        // longer be found through it.
        val children = process.descendants().toList()
        process.destroy()
        // A normal stop comes first; the process is killed if it has not exited within 20 s.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        children.filter { it.isAlive }.forEach { it.destroyForcibly() }
        // For TestJupyterServer, dir is the served root, so the files the tests created are
        // deleted too.
        dir.toFile().deleteRecursively()
    }
}

/**
 * Binds port 0 so the OS picks an unused port, then closes the socket and returns the number for a
 * server to bind later.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Debian's jupyter_server on 127.0.0.1 with a token, serving [root]. */
class TestJupyterServer(val root: Path = Files.createTempDirectory("jupyter-root")) : AutoCloseable {
    /**
     * Each server gets a random UUID token, and its port is chosen once here.
     */
    val config = RemoteServerConfig("http://127.0.0.1:${freePort()}", UUID.randomUUID().toString())
    /**
     * With port_retries=0 the server binds exactly the port in config or exits, and awaitOk then
     * reports that exit.
     */
    private val process = TestProcess(root, listOf("/usr/bin/python3", "-m", "jupyter_server", "--no-browser",
        "--allow-root", "--ip=127.0.0.1", "--port=${URI.create(config.baseUrl).port}", "--ServerApp.port_retries=0",
        "--ServerApp.token=${config.token}", "--ServerApp.root_dir=$root"))

    init {
        // The status call carries the token header, so the wait also shows that the token works.
        process.awaitOk("${config.normalizedBase}/api/status", config.authHeader())
    }

    override fun close() = process.close()
}

/**
 * Debian's JupyterHub on 127.0.0.1: the dummy authenticator takes user [user] with [password], the simple
 * local spawner runs the user's jupyter_server from a folder under the hub's.
 */
class TestHub(dir: Path = Files.createTempDirectory("jupyterhub")) : AutoCloseable {
    val user = "tester"
    val password = UUID.randomUUID().toString()
    private val port = freePort()
    val url = "http://127.0.0.1:$port"
    private val process: TestProcess

    init {
        // The hub, the hub API and the proxy API each get their own free port. Users' home folders
        // sit under dir, so close removes them with the hub's files.
        Files.writeString(dir.resolve("jupyterhub_config.py"), """
            c.JupyterHub.ip = '127.0.0.1'
            c.JupyterHub.port = $port
            c.JupyterHub.hub_ip = '127.0.0.1'
            c.JupyterHub.hub_port = ${freePort()}
            c.ConfigurableHTTPProxy.api_url = 'http://127.0.0.1:${freePort()}'
            c.JupyterHub.authenticator_class = 'dummy'
            c.DummyAuthenticator.password = '$password'
            c.Authenticator.allowed_users = {'$user'}
            c.JupyterHub.spawner_class = 'simple'
            c.SimpleLocalProcessSpawner.home_dir_template = '$dir/home-{username}'
            c.Spawner.args = ['--allow-root']
        """.trimIndent())
        // Debian's proxy takes its Node modules from /usr/share/nodejs, which a non-Debian node does not search.
        process = TestProcess(dir, listOf("/usr/bin/jupyterhub", "-f", "jupyterhub_config.py"),
            mapOf("NODE_PATH" to "/usr/share/nodejs"))
        // /hub/api is polled without credentials.
        process.awaitOk("$url/hub/api")
    }

    override fun close() = process.close()
}
