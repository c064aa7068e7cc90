package ru.sydevex.jupyter.ipynb

object NotebookBytes {
    /**
     * Only these four bytes count as blank; any other byte, including a BOM, makes content
     * non-blank.
     */
    private const val SPACE = ' '.code.toByte()
    private const val TAB = '\t'.code.toByte()
    private const val CR = '\r'.code.toByte()
    private const val LF = '\n'.code.toByte()

    /** True, если все байты — пробел, табуляция, CR или LF (в том числе для пустого массива). */
    fun isBlank(bytes: ByteArray): Boolean = bytes.all { byte ->
        byte == SPACE || byte == TAB || byte == CR || byte == LF
    }
}
