// Stand-in for the IntelliJ Platform: system properties the host reads.
package com.intellij.util

object SystemProperties {
    @JvmStatic
    fun getUserHome(): String = System.getProperty("user.home")
}
