// Stand-in for the IntelliJ Platform: opening a URL in the browser; the stand-in host prints it.
package com.intellij.ide

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) {
        println("browse: $url")
    }
}
