/*
 * Offset arithmetic for the viewer's Prev/Next buttons and status line; a non-positive page size
 * or total gives zero pages instead of a division.
 */
package ru.sydevex.jupyter.vars

/** Pure pagination arithmetic, independent of any kernel or Swing state. */
object Pagination {
    fun pageCount(totalRows: Int, pageSize: Int): Int =
        if (pageSize <= 0 || totalRows <= 0) 0 else (totalRows + pageSize - 1) / pageSize

    fun pageIndex(offset: Int, pageSize: Int): Int =
        if (pageSize <= 0) 0 else offset / pageSize

    fun hasPrev(offset: Int): Boolean = offset > 0

    fun hasNext(offset: Int, pageSize: Int, totalRows: Int): Boolean =
        pageSize > 0 && offset + pageSize < totalRows

    fun prevOffset(offset: Int, pageSize: Int): Int = maxOf(0, offset - pageSize)

    /**
     * Returns the same offset when there is no further page.
     */
    fun nextOffset(offset: Int, pageSize: Int, totalRows: Int): Int =
        if (hasNext(offset, pageSize, totalRows)) offset + pageSize else offset
}
