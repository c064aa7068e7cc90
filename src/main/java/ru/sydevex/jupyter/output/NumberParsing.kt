package ru.sydevex.jupyter.output

/** Shared tolerant number parsing. */
object NumberParsing {

    /**
     * Parse a measure string tolerantly: a leading '+', thousands-groups written with comma
     * ("1,000"), and ±inf/infinity. Returns null if the string still isn't a number.
     */
    fun toDoubleOrNull(s: String?): Double? {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return null
        // Removes one leading '+' and every comma, so "+1,000" becomes "1000" and "+inf" still
        // reaches the infinity branch.
        val cleaned = t.removePrefix("+").replace(",", "")
        return when (cleaned.lowercase()) {
            "inf", "infinity" -> Double.POSITIVE_INFINITY
            "-inf", "-infinity" -> Double.NEGATIVE_INFINITY
            else -> cleaned.toDoubleOrNull()
        }
    }
}
