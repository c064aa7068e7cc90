package ru.sydevex.jupyter.kernel

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * A locally launched JupyterLab server the plugin manages as a child process.
 *
 * The plugin generates the API token itself (kept out of process arguments, so
 * it never shows up in `ps`) and discovers the actual listening port through
 * the runtime file JupyterLab writes after startup — so an occupied port
 * moving to a higher one is picked up automatically.
 */
class JupyterLabProcess private constructor(
    private val process: Process,
    val config: RemoteServerConfig,
    /** The browser URL built from the server info, carrying the token when known. */
    val browserUrl: String,
    private val runtimeDir: File,
    /** The process output file. */
    val log: File,
) {
    /** `false` once the process is gone: crash or external termination. */
    val isAlive: Boolean get() = process.isAlive

    /** Stops the whole process tree and, unless [keepLog], discards the runtime directory. */
    fun stop(graceMs: Long = 5_000, keepLog: Boolean = false) {
        // The descendants are stopped too, so a forked child can't keep the port.
        val tree = process.descendants().toList() + process.toHandle()
        // Every handle gets the graceful signal before any waiting starts, so the whole tree shuts
        // down in parallel rather than one process at a time.
        tree.forEach { it.destroy() } // graceful termination first
        // One deadline is shared by all handles, so the total wait stays within graceMs however
        // many descendants there are.
        val deadline = System.currentTimeMillis() + graceMs
        for (handle in tree) {
            val left = deadline - System.currentTimeMillis()
            // A timeout or interruption is swallowed here; whatever is still running gets killed
            // forcibly below.
            if (left > 0) runCatching { handle.onExit().get(left, TimeUnit.MILLISECONDS) }
        }
        tree.filter { it.isAlive }.forEach { it.destroyForcibly() }
        if (!keepLog) runtimeDir.deleteRecursively()
    }

    /** The user cancelled the start. */
    class CancelledException : IOException("Starting JupyterLab was cancelled.")

    /** JupyterLab is missing in the target interpreter's environment. */
    class NotInstalledException(val python: String) : IOException(
        "JupyterLab is not installed for $python. Install it with: " +
            "\"$python\" -m pip install jupyterlab"
    )

    companion object {
        /** JupyterLab's options that have different spellings (aliases) among each other; on a key
         * clash (`--port-retries` vs `--ServerApp.port_retries`) our default loses. */
        private val ALIASES = mapOf(
            "ip" to "serverapp.ip",
            "port" to "serverapp.port",
            "port-retries" to "serverapp.port_retries",
            "notebook-dir" to "serverapp.root_dir",
            "root-dir" to "serverapp.root_dir",
            "serverapp.notebook_dir" to "serverapp.root_dir",
            "serverapp.token" to "identityprovider.token",
            "notebookapp.token" to "identityprovider.token",
            "serverapp.password" to "passwordidentityprovider.hashed_password",
        )
        /** Our defaults bind server options; a default whose option the user also supplies is
         * dropped so the two can't clash. */
        internal fun withUserArgs(defaults: List<String>, userArgs: List<String>): List<String> {
            // Only `--` options have a key. Positional arguments, or the value after `--port`,
            // never drop a default.
            fun keyOf(arg: String): String? {
                if (!arg.startsWith("--")) return null
                val name = arg.removePrefix("--").substringBefore('=').lowercase()
                // Aliases resolve to one canonical lowercase key. For example, `--port=9000` and
                // `--ServerApp.port=…` both become `serverapp.port`.
                return ALIASES[name] ?: name
            }
            val userKeys = userArgs.mapNotNull(::keyOf).toSet()
            // User arguments follow the remaining defaults, so they come last on the command line.
            return defaults.filter { keyOf(it) !in userKeys } + userArgs
        }

        /**
         * A hashed form of the given password for `--PasswordIdentityProvider.`
         * `hashed_password`. The plaintext is read from STDIN rather than passed
         * as an argument, so it does not leak into the process table.
         */
        fun hashPassword(python: String, password: String): String {
            val process = ProcessBuilder(
                python, "-c",
                "import sys; from jupyter_server.auth import passwd; " +
                    "print(passwd(sys.stdin.readline().rstrip('\\n')))",
            ).redirectErrorStream(true).start()
            // Closing the writer sends EOF after the single line the script reads. This happens
            // before waitFor, so the child never waits on input.
            process.outputStream.bufferedWriter().use { it.write(password + "\n") }
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IOException("Hashing the JupyterLab password with $python timed out.")
            }
            val out = process.inputStream.bufferedReader().readText()
            // This covers a missing `jupyter_server` as well as a missing jupyterlab, since either
            // prevents hashing.
            if ("No module named" in out && "jupyter" in out) throw NotInstalledException(python)
            // The hash prints last; other output may precede it.
            return out.lines().map(String::trim)
                .lastOrNull { it.startsWith("argon2:") || it.startsWith("sha1:") }
                ?: throw IOException(
                    "Could not hash the JupyterLab password with $python: ${tail(out)}",
                )
        }

        /**
         * @param extraArgs raw JupyterLab CLI arguments, applied last (they
         *   override the plugin's defaults).
         * @param env extra environment variables.
         * @param hashedPassword the `hashed_password` value, if password auth
         *   is used.
         */
        fun start(
            python: String,
            rootDir: String,
            extraArgs: List<String> = emptyList(),
            env: Map<String, String> = emptyMap(),
            hashedPassword: String? = null,
            timeoutMs: Long = 120_000,
            isCanceled: () -> Boolean = { false },
        ): JupyterLabProcess {
            // One temp directory holds both the log and JupyterLab's runtime files, so a single
            // recursive delete cleans up both.
            val runtimeDir = Files.createTempDirectory("openide-jupyterlab").toFile()
            val log = File(runtimeDir, "server.log")
            // A token of our own, passed to the server through the environment.
            val token = randomToken()
            // A free port picked by the OS.
            val port = ServerSocket(0).use { it.localPort }
            val defaults = mutableListOf(
                "--no-browser",
                "--ServerApp.ip=127.0.0.1",
                "--ServerApp.port=$port",
                // If the port is still taken, move to a higher one rather than
                // failing — the runtime file reports the real one.
                "--ServerApp.port_retries=50",
                "--ServerApp.root_dir=$rootDir",
            )
            // A null or blank hash adds no password option, leaving token auth alone.
            if (!hashedPassword.isNullOrBlank())
                defaults += "--PasswordIdentityProvider.hashed_password=$hashedPassword"
            val command = listOf(python, "-m", "jupyterlab") + withUserArgs(defaults, extraArgs)

            val builder = ProcessBuilder(command)
                .directory(File(rootDir))
                .redirectErrorStream(true)
                .redirectOutput(log) // a file, not a pipe — nobody drains it
            // The caller's env goes in first, so the three variables set below always override any
            // of the same name.
            builder.environment().putAll(env)
            // Confine the runtime directory to the temp dir, so that JupyterLab
            // never touches the user's real one.
            builder.environment()["JUPYTER_RUNTIME_DIR"] = runtimeDir.path
            builder.environment()["JUPYTER_TOKEN"] = token
            // Without it, crash output can sit in Python's buffer and never
            // reach the log.
            builder.environment()["PYTHONUNBUFFERED"] = "1"

            // If the process never started, only the runtime directory needs removing.
            val process = try {
                builder.start()
            } catch (e: IOException) {
                runtimeDir.deleteRecursively()
                throw IOException("Could not start JupyterLab with $python: ${e.message}", e)
            }

            try {
                val deadline = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < deadline) {
                    // Checked on each poll; the catch below disposes of the server.
                    if (isCanceled()) throw CancelledException()
                    // A dead process is detected before the info file is read, so a crash fails
                    // fast instead of waiting out the timeout.
                    if (!process.isAlive) {
                        val out = readTextOrEmpty(log)
                        if ("No module named jupyterlab" in out) throw NotInstalledException(python)
                        throw IOException(
                            "JupyterLab exited (code ${process.exitValue()}):\n" + tail(out),
                        )
                    }
                    // The info file can appear before the server accepts requests, so a successful
                    // status call is what counts as started.
                    val info = serverInfo(runtimeDir)
                    if (info != null) {
                        val cfg = RemoteServerConfig(info.baseUrl, info.token)
                        if (responds(cfg)) return JupyterLabProcess(
                            process, cfg, info.browserUrl, runtimeDir, log,
                        )
                    }
                    Thread.sleep(250)
                }
                // The division is integer, so 120_000 ms reads "120 s" and 1_500 ms reads "1 s".
                throw IOException(
                    "JupyterLab did not start within ${timeoutMs / 1000} s:\n" + tail(readTextOrEmpty(log)),
                )
            } catch (t: Throwable) {
                // Any failure before the process is handed over to a
                // JupyterLabProcess would leak it, cancellation included.
                // The descendants are collected before the root is killed,
                // while they are still reachable through it.
                (process.descendants().toList() + process.toHandle())
                    .forEach { it.destroyForcibly() }
                runtimeDir.deleteRecursively()
                // The original throwable is rethrown unchanged, so callers still see
                // CancelledException or NotInstalledException.
                throw t
            }
        }

        private class ServerInfo(val baseUrl: String, val token: String, val browserUrl: String)

        /**
         * The connection details from the first server info file in the
         * runtime directory, or `null` while none is present or readable; a
         * malformed file is swallowed so the next poll simply tries again.
         */
        private fun serverInfo(runtimeDir: File): ServerInfo? {
            /**
             * Returns null when the directory can't be listed. With several matching files, the
             * listing order decides which one is used.
             */
            val file = runtimeDir.listFiles { f ->
                f.name.startsWith("jpserver-") && f.name.endsWith(".json")
            }?.firstOrNull() ?: return null
            /**
             * Non-object JSON fails the cast, and runCatching turns that into null as well.
             */
            val json = runCatching { JSON.parseToJsonElement(file.readText()) as JsonObject }
                .getOrNull() ?: return null
            /**
             * Only the port is required. A missing token, base_url, secure or hostname falls back
             * to empty, `false` or loopback.
             */
            val port = (json["port"] as? JsonPrimitive)?.intOrNull ?: return null
            val token = (json["token"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val basePath = (json["base_url"] as? JsonPrimitive)?.contentOrNull?.trimEnd('/').orEmpty()
            val secure = (json["secure"] as? JsonPrimitive)?.contentOrNull == "true"
            val host = connectHost((json["hostname"] as? JsonPrimitive)?.contentOrNull)
            val baseUrl = "${if (secure) "https" else "http"}://$host:$port$basePath"
            // `?token=` only when the server reported a token.
            val browserUrl =
                "$baseUrl/lab" + if (token.isNotEmpty()) "?token=$token" else ""
            return ServerInfo(baseUrl, token, browserUrl)
        }

        private val JSON = Json {
            ignoreUnknownKeys = true // the file's fields are JupyterLab's and version-dependent
        }

        /**
         * The host the plugin itself connects to. JupyterLab reports binding
         * addresses; `0.0.0.0`, `::`, `*`, or an empty value mean "listen on
         * every interface", so those connect over IPv4 loopback. An IPv6
         * literal is bracketed, as URLs require.
         */
        internal fun connectHost(hostname: String?): String = (hostname?.trim() ?: "").let { it ->
            when {
                it.isEmpty() || it == "*" || it == "::" || it == "0.0.0.0" -> "127.0.0.1"
                ':' in it && !it.startsWith("[") -> "[$it]"
                else -> it
            }
        }

        /**
         * Any exception, including refused connections, counts as not responding. Any status other
         * than 200 does too.
         */
        private fun responds(config: RemoteServerConfig): Boolean = runCatching {
            val conn = URI.create("${config.normalizedBase}/api/status")
                .toURL().openConnection() as HttpURLConnection
            // Short timeouts keep each poll brief, so cancellation and the deadline are checked
            // often.
            conn.connectTimeout = 1000
            conn.readTimeout = 2000
            config.authHeader()?.let { conn.setRequestProperty("Authorization", it) }
            conn.responseCode == 200
        }.getOrElse { false }

        private fun randomToken(): String {
            val bytes = ByteArray(24)
            SecureRandom().nextBytes(bytes)
            // 24 random bytes give 48 lowercase hex characters, two per byte.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun readTextOrEmpty(f: File) = runCatching { f.readText() }.getOrDefault("")

        private fun tail(text: String, lines: Int = 15) =
            text.lines().takeLast(lines).joinToString("\n")
    }
}
