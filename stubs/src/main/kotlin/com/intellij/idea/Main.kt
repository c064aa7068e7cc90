// Stand-in for the IntelliJ Platform: the launcher: starts the host with every plugin.xml on the class path, opens
// the project folder, then runs one command per line from a script file or standard input.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.openapi.ui.HostQuestions
import java.io.File
import java.nio.file.Path

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: com.intellij.idea.Main <project folder> [script file]")
        Runtime.getRuntime().exit(2)
    }
    val host = StandInHost()
    host.application.exitHandler = { code -> Runtime.getRuntime().exit(code) }
    val script = if (args.size > 1) File(args[1]).readLines() else null
    // The `answer` lines a script begins with are queued before the start, for what the start itself asks.
    val leading = script.orEmpty().takeWhile { it.isBlank() || it.trimStart().startsWith("#") || it.trimStart().startsWith("answer ") }
    for (line in leading) if (line.trimStart().startsWith("answer ")) host.run(line)
    host.start(args.toList())
    host.openProject(Path.of(args[0]))
    val input = script?.drop(leading.size)?.joinToString("\n")?.reader()?.buffered() ?: System.`in`.bufferedReader()
    input.useLines { lines ->
        for (line in lines) {
            if (line.isNotBlank() && !line.trimStart().startsWith("#")) HostQuestions.out.println("> $line")
            if (!host.run(line)) break
        }
    }
    host.shutdown()
    Runtime.getRuntime().exit(0)
}
