/*
 * Picks a Python executable for a project from three sources in order, returning the first that
 * qualifies or null: the path set in project settings, fixed virtualenv paths under the project
 * base directory, then python3 or python found on PATH.
 */
package ru.sydevex.jupyter.kernel

import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import java.io.File

object PythonInterpreterResolver {
    fun resolve(project: Project): String? {
        val settings = JupyterProjectSettings.getInstance(project)
        settings.pythonExecutableOrNull?.let {
            val f = File(it)
            if (f.exists() && f.canExecute()) return f.absolutePath
        }

        project.basePath?.let { base ->
            listOf(".venv/bin/python", ".venv/Scripts/python.exe",
                   ".venv-dev/bin/python", ".venv-dev/Scripts/python.exe").forEach { rel ->
                val f = File(base, rel)
                if (f.exists() && f.canExecute()) return f.absolutePath
            }
        }

        listOf("python3", "python").forEach { name ->
            if (kotlin.runCatching {
                    // A name counts only if running it with --version starts and exits with 0; a
                    // failure to start becomes false through runCatching, and the bare name, not a
                    // path, is returned.
                    ProcessBuilder(name, "--version").redirectErrorStream(true).start().apply { waitFor() }.exitValue() == 0
                }.getOrDefault(false)) return name
        }
        return null
    }
}
