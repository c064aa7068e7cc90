package ru.sydevex.jupyter.core

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Pure multi-cell selection model over cell ordinals. The state stores only the two active
 * endpoints: the anchor and the focus.
 */
data class CellSelection(val anchor: Int, val focus: Int) {
    val min: Int get() = minOf(anchor, focus)
    val max: Int get() = maxOf(anchor, focus)

    /**
     * True when the selection spans more than one cell. A backward range, e.g. `2 -> 0`, covers
     * the contiguous `0..2`.
     */
    val isMulti: Boolean get() = min != max

    companion object {
        /** A selection holding a single ordinal. */
        fun single(ordinal: Int): CellSelection = CellSelection(ordinal, ordinal)

        /** Moves only the focus end of [selection] by [delta], within `[0, cellCount - 1]`. */
        fun extend(selection: CellSelection, delta: Int, cellCount: Int): CellSelection {
            // Clamps to zero when cellCount is zero or less, so coerceIn never gets an upper bound
            // below its lower bound, which would throw.
            val upperBound = (cellCount - 1).coerceAtLeast(0)
            // The anchor stays fixed. With focus 3, delta 5 and cellCount 4, the focus becomes 3.
            return selection.copy(focus = (selection.focus + delta).coerceIn(0, upperBound))
        }
    }
}
