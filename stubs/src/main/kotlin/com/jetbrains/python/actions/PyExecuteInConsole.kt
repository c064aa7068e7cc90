// Stand-in for the Python plug-in: runs code in the project's Python console: one `/usr/bin/python3` process per
// project, kept between runs (so names carry over), whose output is printed as it comes.
package com.jetbrains.python.actions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.io.Writer

object PyExecuteInConsole {
    private val CONSOLE = Key.create<Pair<Process, Writer>>("com.jetbrains.python.console")

    /**
     * Sends [code] to the console, starting it first when needed. [editor], [canUseExistingConsole],
     * [canUseDebugConsole], [requestFocusToConsole] and [config] choose and show the console tab, which the
     * stand-in does not have.
     */
    @JvmStatic
    fun executeCodeInConsole(
        project: Project,
        code: String,
        editor: Editor?,
        canUseExistingConsole: Boolean,
        canUseDebugConsole: Boolean,
        requestFocusToConsole: Boolean,
        config: Any?,
    ) {
        val (_, input) = console(project)
        HostQuestions.out.println("[python console] >>> " + code.replace("\n", "\n[python console] ... "))
        // One line per run: the code travels hex-encoded so any text (quotes, blank lines, indentation) arrives intact.
        val hex = code.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
        synchronized(input) {
            input.write("exec(compile(bytes.fromhex('$hex').decode('utf-8'), '<console>', 'exec'))\n")
            input.flush()
        }
    }

    private fun console(project: Project): Pair<Process, Writer> = synchronized(project) {
        project.getUserData(CONSOLE)?.takeIf { it.first.isAlive } ?: start(project).also { project.putUserData(CONSOLE, it) }
    }

    private fun start(project: Project): Pair<Process, Writer> {
        // The interpreter path is fixed here, where the plug-in's console starts the interpreter
        // of the project's Python SDK.
        val process = ProcessBuilder("/usr/bin/python3", "-u", "-q", "-i", "-c", "import sys; sys.ps1 = sys.ps2 = ''")
            .apply { project.basePath?.let { directory(java.io.File(it)) } }
            .start()
        pump(process.inputStream)
        pump(process.errorStream)
        Disposer.register(project) { process.destroy() }
        return process to process.outputStream.writer(Charsets.UTF_8)
    }

    private fun pump(stream: InputStream) {
        Thread({ stream.bufferedReader().forEachLine { HostQuestions.out.println("[python console] $it") } }, "Python console output").apply {
            isDaemon = true
            start()
        }
    }
}
