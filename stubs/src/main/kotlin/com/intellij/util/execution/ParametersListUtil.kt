// Stand-in for the IntelliJ Platform: splits a command-line string into arguments.
package com.intellij.util.execution

object ParametersListUtil {
    /** Splits on whitespace outside double quotes; the quotes are dropped and `\"` is a literal quote. */
    @JvmStatic
    fun parse(parameters: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var has = false
        var i = 0
        while (i < parameters.length) {
            val c = parameters[i]
            when {
                c == '\\' && i + 1 < parameters.length && parameters[i + 1] == '"' -> { cur.append('"'); has = true; i++ }
                c == '"' -> { inQuotes = !inQuotes; has = true }
                c.isWhitespace() && !inQuotes -> { if (has) out += cur.toString(); cur.setLength(0); has = false }
                else -> { cur.append(c); has = true }
            }
            i++
        }
        if (has) out += cur.toString()
        return out
    }
}
