package ru.sydevex.jupyter.debug

/**
 * Registry of notebook-cell source mappings keyed by source path, plus the per-source line
 * translation between kernel lines and document lines.
 */
class CellSourceMapper {
    private val byPath = mutableMapOf<String, CellSourceMapping>()

    fun register(mapping: CellSourceMapping) {
        // Registering the same source path again replaces the earlier mapping.
        byPath[mapping.sourcePath] = mapping
    }

    fun clear() = byPath.clear()

    fun mappingForPath(sourcePath: String): CellSourceMapping? = byPath[sourcePath]

    /** A document line inside [mapping]'s cell → its 1-based line inside the cell. */
    fun kernelLine(mapping: CellSourceMapping, documentLine: Int): Int =
        kernelLine(mapping.cellStartLine, documentLine)

    /** A 1-based line in the cell at [sourcePath] → the matching document line, or null if unregistered. */
    fun documentLine(sourcePath: String, kernelLine: Int): Int? =
        byPath[sourcePath]?.let { documentLine(it.cellStartLine, kernelLine) }

    companion object {
        /**
         * These two are inverses. With cellStartLine 10, document line 12 maps to kernel line 3,
         * and kernel line 3 maps back to 12. Neither checks that the line falls inside the cell.
         */
        fun kernelLine(cellStartLine: Int, documentLine: Int): Int = documentLine - cellStartLine + 1
        fun documentLine(cellStartLine: Int, kernelLine: Int): Int = cellStartLine + kernelLine - 1
    }
}
