// Stand-in for the IntelliJ Platform: whether the new UI is on (the stand-in has the classic one).
package com.intellij.ui

object ExperimentalUI {
    @JvmStatic
    fun isNewUI(): Boolean = false
}
