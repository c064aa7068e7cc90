package ru.sydevex.jupyter.ipynb

/**
 * Чистые операции над списком ячеек для панели редактирования. Новые ячейки —
 * с новым cell_id.
 */
object CellModelOps {

    enum class Kind { CODE, MARKDOWN, RAW }

    fun freshCell(kind: Kind): Cell = when (kind) {
        Kind.CODE -> Cell.Code(newCellId(), EMPTY_JSON_OBJECT, Source.AsString(""), null, emptyList())
        Kind.MARKDOWN -> Cell.Markdown(newCellId(), EMPTY_JSON_OBJECT, Source.AsString(""), null)
        Kind.RAW -> Cell.Raw(newCellId(), EMPTY_JSON_OBJECT, Source.AsString(""))
    }

    fun insert(cells: List<Cell>, at: Int, kind: Kind): List<Cell> {
        val list = cells.toMutableList()
        // at is clamped: -1 inserts first, and a value past the end appends.
        list.add(at.coerceIn(0, list.size), freshCell(kind))
        return list
    }

    fun remove(cells: List<Cell>, from: Int, to: Int): List<Cell> {
        val lo = minOf(from, to)
        val hi = maxOf(from, to)
        // Both ends are inclusive and may come in either order: remove(cells, 3, 1) drops 1, 2 and
        // 3. Indices outside the list are ignored.
        return cells.filterIndexed { i, _ -> i !in lo..hi }
    }

    /** Перемещает ячейку с [from] в позицию [to] (индекс в результирующем списке). */
    fun move(cells: List<Cell>, from: Int, to: Int): List<Cell> {
        if (from !in cells.indices) return cells
        val m = cells.toMutableList()
        val c = m.removeAt(from)
        // to is clamped against the shortened list: moving 0 to 5 in a three-cell list puts the
        // cell last, at index 2.
        m.add(to.coerceIn(0, m.size), c)
        return m
    }

    /** Меняет тип ячейки, сохраняя id, метаданные и источник (attachments — только у markdown-ячейки). */
    fun changeType(cells: List<Cell>, at: Int, kind: Kind): List<Cell> {
        val c = cells.getOrNull(at) ?: return cells
        val cell = when (kind) {
            // The code cell gets the same null and empty list that freshCell uses, so nothing
            // besides id, metadata and source carries over.
            Kind.CODE -> Cell.Code(c.id, c.metadata, c.source, null, emptyList())
            Kind.MARKDOWN -> Cell.Markdown(c.id, c.metadata, c.source, (c as? Cell.Markdown)?.attachments)
            Kind.RAW -> Cell.Raw(c.id, c.metadata, c.source)
        }
        val list = cells.toMutableList()
        list[at] = cell
        return list
    }

    /** Склейка с ячейкой после [at]: следующая ячейка удаляется, ячейка [at] остаётся как есть. */
    fun merge(cells: List<Cell>, at: Int): List<Cell> {
        // On the last cell or an out-of-range index, the list is returned unchanged.
        if (at + 1 !in cells.indices) return cells
        return remove(cells, at + 1, at + 1)
    }

    /** Деление ячейки [at]: содержимое остаётся в [at], следом добавляется пустая ячейка типа [kind]. */
    fun split(cells: List<Cell>, at: Int, kind: Kind): List<Cell> {
        if (at !in cells.indices) return cells
        return insert(cells, at + 1, kind)
    }

    /** Вставляет [count] новых ячеек [kind] начиная со следующей после [at] (для paste). */
    fun paste(cells: List<Cell>, at: Int, count: Int, kind: Kind): List<Cell> {
        var out = cells
        // A negative count inserts nothing. Each insert lands one further on, so the new cells
        // stay contiguous right after at.
        repeat(count.coerceAtLeast(0)) { i -> out = insert(out, at + 1 + i, kind) }
        return out
    }
}
