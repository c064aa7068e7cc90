// Stand-in for the IntelliJ Platform: opening a URL in the browser; the stand-in host prints it.
package com.intellij.ide

import com.intellij.openapi.ui.HostQuestions

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) {
        HostQuestions.out.println("browse: $url")
    }

    @JvmStatic
    fun browse(url: java.net.URL) = browse(url.toString())
}
