package ru.sydevex.jupyter.ipynb

/**
 * Cell source is `string | string[]` in ipynb; either storage form is kept
 * as it was given.
 */
sealed interface Source {

    /** The concatenated text, regardless of which storage form this holds. */
    val text: String

    data class AsString(override val text: String) : Source

    /**
     * Source as a list of lines: each element is one line, and (per the
     * nbformat spec) every element except possibly the last ends with `\n`.
     * The text is the elements joined without a separator.
     */
    data class AsLines(val lines: List<String>) : Source {
        /**
         * Elements already carry their own '\n', so ["a\n", "b"] gives "a\nb".
         */
        override val text: String get() = lines.joinToString("")
    }

    companion object {
        /**
         * A shared empty source in string form.
         */
        val EMPTY: Source = AsString("")
    }
}
