/*
 * Installs one package by running pip as a module of the given interpreter, with stderr merged
 * into stdout. It reports success from the exit code plus the output's tail, and turns timeouts
 * and launch failures into a failed Result instead of throwing.
 */
package ru.sydevex.jupyter.kernel

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Installs a package into a specific interpreter — `pip install <pkg>` run directly
 * against the given interpreter (its own `site-packages`).
 */
object PipInstaller {
    data class Result(val success: Boolean, val log: String)

    fun installCommand(pythonPath: String, pkg: String): List<String> =
        listOf(pythonPath, "-m", "pip", "install", pkg)

    fun install(pythonPath: String, pkg: String): Result = runCatching {
        val p = ProcessBuilder(installCommand(pythonPath, pkg)).redirectErrorStream(true).start()
        /**
         * Output is drained on another thread so a full pipe buffer cannot block pip before
         * waitFor returns.
         */
        val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
        if (!p.waitFor(INSTALL_TIMEOUT_SEC, TimeUnit.SECONDS)) { p.destroyForcibly(); return Result(false, "pip install timed out") }
        /**
         * Only the last 800 characters of the log are kept.
         */
        Result(p.exitValue() == 0, out.get().takeLast(MAX_LOG))
    }.getOrElse { Result(false, it.message ?: "pip install failed") }

    private const val INSTALL_TIMEOUT_SEC = 300L
    private const val MAX_LOG = 800
}
