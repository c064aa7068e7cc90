// Stand-in for the IntelliJ Platform: running a task once per installation, remembered under the config folder.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** Runs [task] unless a task with this [id] ran before; true when it ran now. */
fun runOnceForApp(id: String, task: () -> Unit): Boolean {
    val marker = Path.of(PathManager.getConfigPath(), "runOnce", id)
    if (Files.exists(marker)) return false
    Files.createDirectories(marker.parent)
    Files.createFile(marker)
    task()
    return true
}
