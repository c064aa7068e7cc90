// Stand-in for JCEF in the IntelliJ Platform: printing a page to PDF, done by Debian's `chromium --headless --print-to-pdf`.
package com.intellij.ui.jcef

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit

internal object ChromiumPdf {
    private const val BACKGROUND_STYLE = "<style>*{-webkit-print-color-adjust:exact;print-color-adjust:exact}</style>"

    /** Runs on a thread of its own; [done] is told whether a non-empty PDF was written to [path]. */
    fun print(html: String, path: String, printBackground: Boolean, done: (Boolean) -> Unit) {
        Thread({
            val page = Files.createTempFile("jcef-print", ".html")
            val profile = Files.createTempDirectory("jcef-chromium")
            val ok = try {
                Files.writeString(page, if (printBackground) BACKGROUND_STYLE + html else html)
                val process = ProcessBuilder(
                    "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-pdf-header-footer",
                    "--user-data-dir=$profile", "--print-to-pdf=$path", page.toUri().toString(),
                ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                val finished = process.waitFor(60, TimeUnit.SECONDS)
                if (!finished) process.destroyForcibly()
                finished && process.exitValue() == 0 && File(path).length() > 0
            } catch (e: IOException) {
                System.err.println("[host] chromium could not print $path: $e")
                false
            } finally {
                Files.deleteIfExists(page)
                profile.toFile().deleteRecursively()
            }
            done(ok)
        }, "chromium-print-to-pdf").apply { isDaemon = true }.start()
    }
}
