package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType

/**
 * Pure scanner: walks [chars] one line at a time and emits a RawMarker for every line whose text
 * is exactly `#%%`, `#%% md`, or `#%% raw`. Indent not allowed (cell markers are column-0 only).
 *
 * Pure logic — no PSI, no Editor, no Document.
 */
object CellMarkerScanner {

  /**
   * lineIndex is 0-based, and offset is the start of that line.
   */
  data class RawMarker(val lineIndex: Int, val offset: Int, val type: CellType)

  fun scan(chars: CharSequence): List<RawMarker> {
    if (chars.isEmpty()) return emptyList()
    val result = mutableListOf<RawMarker>()
    var offset = 0
    var line = 0
    /**
     * `<=` also visits the empty line after a final '\n': for "a\n", offsets 0 and 2 are lines 0
     * and 1.
     */
    while (offset <= chars.length) {
      val lineEnd = findNewline(chars, offset)
      val type = classifyLine(chars, offset, lineEnd)
      if (type != null) result.add(RawMarker(line, offset, type))
      if (lineEnd == chars.length) break
      offset = lineEnd + 1
      line++
    }
    return result
  }

  private fun findNewline(chars: CharSequence, from: Int): Int {
    var i = from
    while (i < chars.length && chars[i] != '\n') i++
    return i
  }

  fun classifyLine(chars: CharSequence, start: Int, end: Int): CellType? {
    // Checking the exact length first keeps matches in bounds, and it rejects trailing spaces or
    // '\r'.
    return when (end - start) {
      3 -> if (matches(chars, start, "#%%")) CellType.CODE else null
      6 -> if (matches(chars, start, "#%% md")) CellType.MARKDOWN else null
      7 -> if (matches(chars, start, "#%% raw")) CellType.RAW else null
      else -> null
    }
  }

  private fun matches(chars: CharSequence, start: Int, expected: String): Boolean {
    for (i in expected.indices) {
      if (chars[start + i] != expected[i]) return false
    }
    return true
  }
}
