// Stand-in for the IntelliJ Platform: HiDPI scale factors (the user scale and the screen's system scale).
package com.intellij.ui.scale

import java.awt.GraphicsEnvironment

object JBUIScale {
    /** The user scale; the stand-in has no IDE zoom, so it is 1. */
    @JvmStatic fun scale(i: Int): Int = i

    /**
     * Returned unchanged as well, where the platform multiplies it by the user scale.
     */
    @JvmStatic fun scale(f: Float): Float = f

    /** The default screen's scale (2 on a Retina-like screen), 1 when headless. */
    @JvmStatic
    fun sysScale(): Float =
        if (GraphicsEnvironment.isHeadless()) 1f
        else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX.toFloat()
}
