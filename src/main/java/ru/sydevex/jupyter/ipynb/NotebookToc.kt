package ru.sydevex.jupyter.ipynb

/**
 * The generated table of contents for a notebook: one entry per markdown
 * header, in document order, located by the cell it lives in.
 * Only markdown cells are scanned; code cells contribute no headers.
 *
 * Levels run from 1 to 6: `# X` is level 1, `##` level 2 … `######` level 6.
 */
object NotebookToc {

    data class Header(val level: Int, val text: String, val lineInCell: Int)

    /** A header plus where in the notebook it lives. */
    data class Entry(val level: Int, val text: String, val cellOrdinal: Int, val lineInCell: Int)

    /**
     * One to six hashes, whitespace, then a title ending in a non-blank; `#tag`, `# ` and
     * `#######` never match.
     */
    private val HEADER = Regex("""^(#{1,6})\s+(.*\S)\s*$""")

    /**
     * Headers in one markdown source, ignoring everything inside fenced code
     * blocks — a `#` inside a ```` ```python ```` block is code, not a heading.
     * Only ATX headers count; setext underlines are not recognised.
     */
    fun headersInSource(source: String): List<Header> {
        val out = mutableListOf<Header>()
        var inFence = false
        source.split("\n").forEachIndexed { index, raw ->
            val line = raw.trimEnd()
            val trimmedStart = line.trimStart()
            // Any fence line, backtick or tilde, flips the state and is never itself a header.
            if (trimmedStart.startsWith("```") || trimmedStart.startsWith("~~~")) {
                inFence = !inFence
                return@forEachIndexed
            }
            if (inFence) return@forEachIndexed
            HEADER.matchEntire(line)?.let { m ->
                out.add(Header(m.groupValues[1].length, m.groupValues[2].trim(), index))
            }
        }
        return out
    }

    /** The whole notebook, in document order. */
    fun headers(notebook: Notebook): List<Entry> = buildList {
        // ordinal counts code cells too, so it is the cell's position in notebook.cells.
        notebook.cells.forEachIndexed { ordinal, cell ->
            if (cell is Cell.Markdown) {
                for (h in headersInSource(cell.source.text)) {
                    add(Entry(h.level, h.text, ordinal, h.lineInCell))
                }
            }
        }
    }
}
