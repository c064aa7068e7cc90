package ru.sydevex.jupyter.kernel

import com.intellij.openapi.project.Project
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.flavors.PythonSdkFlavor
import java.io.File
import java.util.concurrent.TimeUnit
import ru.sydevex.jupyter.settings.JupyterProjectSettings

/**
 * Collects usable Python interpreters from several sources.
 *
 * Sources, in collection order (deduped by canonical executable path, first occurrence wins):
 * 1. **Project venvs** — via [KernelDiscovery.discoverProjectVenvs]. Their label is the kernel's display name.
 * 2. **IDE SDKs** — `PythonSdkUtil.getAllSdks()` filtered to `PythonSdkUtil.isPythonSdk(...)`.
 * Uses the SDK home path as the executable path and the SDK name as the label.
 * 3. **Flavor probes** — `PythonSdkFlavor.getApplicableFlavors(true)` and each flavor's
 * `suggestLocalHomePaths()`.
 * 4. **`$PATH`** — `python3` and `python`, resolved to `sys.executable`.
 * 5. **Configured** — interpreter saved per-project ([JupyterProjectSettings.pythonExecutableOrNull]).
 *
 * The IDE-backed sources in [list] are wrapped with `runCatching` so a failure on one source does not
 * affect the others.
 */
object InterpreterCatalog {

    enum class Source { CONFIGURED, PROJECT_VENV, IDE_SDK, DETECTED, PATH }

    data class Interpreter(
        val path: String,
        val label: String,
        val source: Source,
    )

    /**
     * Build the interpreter list. Failures of the IDE-backed sources are ignored so the
     * list keeps whatever the other sources found.
     */
    fun list(project: Project): List<Interpreter> {
        val raw = mutableListOf<Interpreter>()

        // (1) Venvs under the project root.
        runCatching {
            KernelDiscovery.discoverProjectVenvs(project.basePath).forEach { k ->
                k.argv.firstOrNull()?.let { raw += Interpreter(it, k.displayName, Source.PROJECT_VENV) }
            }
        }

        // (2) IDE-registered Python SDKs.
        runCatching {
            PythonSdkUtil.getAllSdks()
                .filter { PythonSdkUtil.isPythonSdk(it) }
                .forEach { sdk ->
                    sdk.homePath?.let { raw += Interpreter(it, sdk.name, Source.IDE_SDK) }
                }
        }

        // (3) Flavor probes.
        runCatching {
            PythonSdkFlavor.getApplicableFlavors(true).forEach { flavor ->
                runCatching { flavor.suggestLocalHomePaths(null, null) }
                    .getOrNull()
                    ?.forEach { p ->
                        val s = p.toString()
                        raw += Interpreter(s, label(s), Source.DETECTED)
                    }
            }
        }

        // (4) `python3` / `python` on PATH.
        for (cmd in listOf("python3", "python")) {
            resolveOnPath(cmd)?.let { raw += Interpreter(it, label(it), Source.PATH) }
        }

        // (5) Per-project configured interpreter.
        JupyterProjectSettings.getInstance(project).pythonExecutableOrNull?.let { path ->
            raw += Interpreter(path, label(path), Source.CONFIGURED)
        }

        /**
         * Append order decides which label and source survive a duplicate; the configured
         * interpreter comes last, so it keeps its own entry only when no earlier source found the
         * same file.
         */
        return merge(raw)
    }

    /**
     * Dedupe by canonical executable path, keeping the first occurrence in [candidates] order.
     * Non-executables are dropped; kept entries get the absolute path.
     */
    fun merge(candidates: List<Interpreter>): List<Interpreter> {
        val seen = HashSet<String>()
        val out = mutableListOf<Interpreter>()
        for (c in candidates) {
            val f = File(c.path)
            if (!f.isFile || !f.canExecute()) continue
            // The dedup key is the canonical path, so symlinks to one binary collapse into one
            // entry; if resolving fails, the absolute path is the key instead.
            val canonical = runCatching { f.canonicalPath }.getOrElse { f.absolutePath }
            // The stored path is absolute but not canonical, so a venv's symlinked python keeps
            // its venv location, which label relies on.
            if (seen.add(canonical)) out += c.copy(path = f.absolutePath)
        }
        return out
    }

    /**
     * If the executable's grandparent directory contains `pyvenv.cfg`, use that directory's name.
     * Otherwise, fall back to the executable's own filename.
     */
    fun label(path: String): String {
        val f = File(path)
        val venvDir = f.parentFile?.parentFile
        // For "/p/.venv/bin/python" with "/p/.venv/pyvenv.cfg" present this returns ".venv";
        // otherwise "python".
        if (venvDir != null && File(venvDir, "pyvenv.cfg").exists()) return venvDir.name
        return f.name
    }

    /**
     * Runs `<cmd> -c "import sys; print(sys.executable)"` and returns the last non-empty output line.
     * 5s timeout, stderr merged; returns null on timeout, non-zero exit or any error.
     */
    private fun resolveOnPath(cmd: String): String? = runCatching {
        val p = ProcessBuilder(cmd, "-c", "import sys; print(sys.executable)")
            .redirectErrorStream(true)
            .start()
        // Closing stdin gives the child EOF if it tries to read input.
        p.outputStream.close()
        // Output is read fully before waiting, so the child cannot stall on a full pipe.
        val out = p.inputStream.bufferedReader().use { it.readText() }
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            null
        } else if (p.exitValue() != 0) {
            null
        } else {
            out.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }
        }
    }.getOrNull()
}
