// Stand-in for the IntelliJ Platform: reading the system clipboard.
package com.intellij.openapi.application.ex

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

object ClipboardUtil {
    /** The clipboard's text; null when it holds none or there is no display. */
    @JvmStatic
    fun getTextInClipboard(): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        return runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
    }
}
