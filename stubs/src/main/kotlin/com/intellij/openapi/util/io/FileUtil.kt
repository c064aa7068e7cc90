// Stand-in for the IntelliJ Platform: whole-file reads and writes (a write creates the missing folders).
package com.intellij.openapi.util.io

import java.io.File
import java.nio.charset.Charset

object FileUtil {
    @JvmStatic
    fun loadFile(file: File, charset: Charset): String = file.readText(charset)

    @JvmStatic
    fun writeToFile(file: File, text: String, charset: Charset) = writeToFile(file, text.toByteArray(charset))

    /** [path] relative to [base] (both `separator`-separated, as is the result), `..` climbing out; null when they share no root. */
    @JvmStatic
    fun getRelativePath(base: String, path: String, separator: Char): String? {
        val b = base.trimEnd(separator).split(separator)
        val p = path.trimEnd(separator).split(separator)
        if (b.firstOrNull() != p.firstOrNull()) return null
        // Segments always compare case-sensitively here, unlike the IntelliJ Platform, which
        // follows the file system's case rule.
        val common = b.zip(p).takeWhile { it.first == it.second }.size
        return (List(b.size - common) { ".." } + p.drop(common)).joinToString(separator.toString()).ifEmpty { "." }
    }

    @JvmStatic
    fun writeToFile(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
