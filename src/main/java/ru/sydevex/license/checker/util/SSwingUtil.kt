/*
 * Shrinks a window to its minimum height while keeping its width. packWindowHeight queues resize
 * on the Swing event thread. resize skips windows that are not showing, applies the minimum height
 * and, on Windows with the new UI, adds padding from getExtraHeight.
 */
package ru.sydevex.license.checker.util

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.NewUI
import com.intellij.util.ui.JBUI

import java.awt.Dimension
import java.awt.Window

import javax.swing.SwingUtilities

object SSwingUtil {
    @JvmStatic
    fun packWindowHeight(window: Window) {
        SwingUtilities.invokeLater {
            resize(window)
        }
    }

    private fun resize(window: Window) {
        if (!window.isShowing) return

        window.setSize(window.width, window.minimumSize.height)

        // On Windows with the new UI the minimum height is too small, so some extra space is added
        if (SystemInfo.isWindows && NewUI.isEnabled()) {
            val extraHeight = getExtraHeight()
            window.setSize(Dimension(window.width, window.height + extraHeight))
        }
    }

    private fun getExtraHeight(): Int {
        // Compact mode pads 15 rather than 20 pixels, and JBUI.scale multiplies by the UI scale,
        // so 20 becomes 40 at 200%.
        val extraHeight = if (UISettings.getInstance().compactMode) 15 else 20
        return JBUI.scale(extraHeight)
    }
}
