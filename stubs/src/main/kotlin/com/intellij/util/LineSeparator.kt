// Stand-in for the IntelliJ Platform: the three line separators.
package com.intellij.util

enum class LineSeparator(val separatorString: String) { LF("\n"), CRLF("\r\n"), CR("\r") }
