// Stand-in for the IntelliJ Platform: rounded window corners, which only some window systems draw; the stand-in host's windows stay square.
package com.intellij.ui

import com.intellij.openapi.ui.DialogWrapper

object WindowRoundedCornersManager {
    /**
     * Does nothing here, whereas the platform rounds the dialog's corners where the window system
     * supports it.
     */
    @JvmStatic
    fun configure(dialog: DialogWrapper) {
    }
}
