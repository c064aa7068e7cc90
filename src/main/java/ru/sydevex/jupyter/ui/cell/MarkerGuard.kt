package ru.sydevex.jupyter.ui.cell

/**
 * Pure rules protecting cell-boundary `#%%` marker lines from being silently
 * destroyed by a plain backspace or forward-delete.
 */
object MarkerGuard {

    /** The line texts that make up a `#%%` boundary. `#%% py` is not one of them. */
    private val MARKERS = setOf("#%%", "#%% md", "#%% raw")

    /**
     * This is an exact whole-line match with no trimming. A marker with indentation or trailing
     * spaces, or "#%% py", is not protected.
     */
    fun isMarker(lineText: String): Boolean = lineText in MARKERS

    /**
     * Backspace pressed with the caret at column 0 of the line right after a `#%%` line:
     * the default action would join this line into the marker line, silently merging
     * the cells. Not reported with an active selection, since a deliberately-selected
     * marker should still be deletable.
     */
    fun backspaceWouldMergeMarker(prevLineText: String?, caretColumn: Int, hasSelection: Boolean): Boolean =
        !hasSelection && caretColumn == 0 && prevLineText != null && isMarker(prevLineText)

    /**
     * Forward-delete pressed with the caret at end-of-line directly above a `#%%` line:
     * it would pull the marker up and merge the cells. Same selection escape hatch as
     * [backspaceWouldMergeMarker].
     */
    fun deleteWouldMergeMarker(
        nextLineText: String?,
        caretColumn: Int,
        lineLength: Int,
        hasSelection: Boolean,
    ): Boolean = !hasSelection && caretColumn == lineLength && nextLineText != null && isMarker(nextLineText)
}
