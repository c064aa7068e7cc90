package ru.sydevex.jupyter.remote

import ru.sydevex.jupyter.settings.RemoteServerConfig
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A process started for a test on 127.0.0.1 and stopped (with what it started) on close. */
abstract class TestProcess(dir: Path, command: List<String>, env: Map<String, String> = emptyMap()) : AutoCloseable {
    protected val process: Process = ProcessBuilder(command).directory(dir.toFile())
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile())
        .also { it.environment().putAll(env) }.start()

    /** Waits (bounded) until [url] answers [expected]. */
    protected fun awaitStatus(url: String, auth: String?, expected: Int = 200) {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            check(process.isAlive) { "server exited: " + Files.readString(logOf()) }
            val code = runCatching {
                val c = URI.create(url).toURL().openConnection() as HttpURLConnection
                auth?.let { c.setRequestProperty("Authorization", it) }
                c.responseCode.also { c.disconnect() }
            }.getOrNull()
            if (code == expected) return
            Thread.sleep(200)
        }
        error("no answer from $url")
    }

    abstract fun logOf(): Path

    override fun close() {
        val children = process.descendants().toList()
        process.destroy()
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        children.filter { it.isAlive }.forEach { it.destroyForcibly() }
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}

/** Debian's jupyter_server with a token, serving [root]. */
class TestJupyterServer(val root: Path = Files.createTempDirectory("jupyter-root")) : TestProcess(
    root, listOf("/usr/bin/python3", "-m", "jupyter_server", "--no-browser", "--allow-root", "--ip=127.0.0.1",
        "--port=$port", "--ServerApp.port_retries=0", "--ServerApp.token=$token", "--ServerApp.root_dir=$root"),
) {
    val config = RemoteServerConfig("http://127.0.0.1:$port", token)

    init {
        awaitStatus("${config.normalizedBase}/api/status", config.authHeader())
    }

    override fun logOf(): Path = root.resolve("server.log")

    private companion object {
        // The constructor's arguments are built before the instance exists; they are taken from here.
        val port get() = freePort().also { lastPort = it }
        val token get() = UUID.randomUUID().toString().also { lastToken = it }
        var lastPort = 0
        var lastToken = ""
    }
}
