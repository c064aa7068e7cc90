package ru.sydevex.jupyter.kernel

import java.util.concurrent.TimeUnit

/**
 * The auto-install machinery for the default Python kernel, done straight against
 * the JDK (`java.lang.ProcessBuilder`). All calls degrade to a safe default when
 * anything fails.
 */
internal object IpykernelInstaller {

    private const val PROBE_TIMEOUT_SEC = 10L
    private const val INSTALL_TIMEOUT_SEC = 180L
    // Keep the TAIL of a pip log — errors land at the end.
    private const val MAX_LOG = 600

    /** True iff `python -c "import ipykernel"` exits 0. */
    fun isInstalled(pythonPath: String): Boolean = try {
        val p = ProcessBuilder(pythonPath, "-c", "import ipykernel")
            .redirectErrorStream(true)
            .start()
        // A hung interpreter is killed and reported as not installed, so the caller is never
        // blocked.
        if (!p.waitFor(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            false
        } else p.exitValue() == 0
    } catch (_: Throwable) {
        false
    }

    /** The exact pip command (argv) this interpreter needs to gain ipykernel;
     *  `install` runs precisely this. */
    fun installCommand(pythonPath: String): List<String> =
        listOf(pythonPath, "-m", "pip", "install", "--upgrade", "ipykernel")

    /** Run the pip install; merges stdout+stderr, returns `(success, logTail)`. */
    fun install(pythonPath: String): InstallResult = try {
        val p = ProcessBuilder(installCommand(pythonPath))
            .redirectErrorStream(true)
            .start()
        // Drain output on a separate thread while waiting, because pip blocks and never exits if it
        // fills an unread pipe buffer. readText returns only when the stream closes, normally at process exit.
        var out = ""
        val reader = Thread {
            out = try { p.inputStream.bufferedReader().readText() } catch (_: Throwable) { "" }
        }
        reader.isDaemon = true
        reader.start()
        if (!p.waitFor(INSTALL_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            InstallResult(false, "pip install timed out")
        } else {
            // Only the last 600 characters are kept. For example, a 2,000-character log loses its
            // first 1,400.
            reader.join()
            InstallResult(p.exitValue() == 0, out.takeLast(MAX_LOG))
        }
    } catch (e: Throwable) {
        InstallResult(false, e.message ?: "pip install failed")
    }

    data class InstallResult(val success: Boolean, val log: String)
}
