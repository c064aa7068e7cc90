/*
 * Supplies a per-user id, stored as trimmed UTF-8 text in .amplicode/user-id.txt under the home
 * directory. The lazy value reads that file once; if it is absent, blank or unreadable, an id from
 * MachineIdProvider is used and written there. precompute only touches the value, so that file I/O
 * happens on a background thread.
 */
package ru.sydevex.license.checker.licensing.um

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

object UniqueComputerId {

    val value: String by lazy {
        val configFile = resolveUserIdFile()
        loadIdFromFile(configFile) ?: generateIdAndWrite(configFile)
    }

    @RequiresBackgroundThread
    fun precompute() {
        value
    }

    private fun loadIdFromFile(configFile: File): String? {
        if (!configFile.exists()) return null
        return try {
            FileUtil.loadFile(configFile, StandardCharsets.UTF_8)
                .trim()
                .takeIf { it.isNotEmpty() }
        } catch (e: IOException) {
            thisLogger().warn("Exception during read user id", e)
            null
        }
    }

    private fun generateIdAndWrite(configFile: File): String {
        val id = MachineIdProvider.getAnonymizedMachineId()
        try {
            FileUtil.writeToFile(configFile, id, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            thisLogger().warn("Exception during write user id", e)
        }
        // Write failures are only logged, so this run keeps the id but a later JVM generates a new
        // one.
        return id
    }

    private fun resolveUserIdFile() = File(SystemProperties.getUserHome(), ".amplicode/user-id.txt")
}
