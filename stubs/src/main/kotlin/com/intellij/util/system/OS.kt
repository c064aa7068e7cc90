// Stand-in for the IntelliJ Platform: the operating system the host runs on.
package com.intellij.util.system

enum class OS {
    Windows, macOS, Linux, FreeBSD, Other;

    companion object {
        @JvmField
        val CURRENT: OS = System.getProperty("os.name").lowercase().let {
            when {
                it.startsWith("windows") -> Windows
                it.startsWith("mac") -> macOS
                it.startsWith("linux") -> Linux
                it.startsWith("freebsd") -> FreeBSD
                else -> Other
            }
        }
    }
}
