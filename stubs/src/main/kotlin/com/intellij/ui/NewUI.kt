// Stand-in for the IntelliJ Platform: whether the new UI is on; the stand-in host draws plain Swing, the classic look.
package com.intellij.ui

object NewUI {
    /**
     * Always false here, whereas the platform reports whether the new UI is turned on.
     */
    @JvmStatic
    fun isEnabled(): Boolean = false
}
