// Stand-in for JCEF in the IntelliJ Platform: whether the embedded browser can be used.
package com.intellij.ui.jcef

class JBCefApp private constructor() {
    companion object {
        /** The stand-in's browser is a Swing HTML view, so it can be used in every run. */
        @JvmStatic
        fun isSupported(): Boolean = true
    }
}
