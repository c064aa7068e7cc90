package ru.sydevex.jupyter.ipynb

/**
 * Операция выравнивания ячеек для side-by-side дифа.
 *
 * [oldIndex]/[newIndex] — индекс ячейки ([Cell]) в старой/новой тетради; Added несёт только
 * новый индекс, Removed — только старый.
 */
sealed interface CellDiffOp {
    /**
     * align emits ops in order, and each old and each new index appears in exactly one op.
     */
    data class Unchanged(val oldIndex: Int, val newIndex: Int) : CellDiffOp

    data class Modified(val oldIndex: Int, val newIndex: Int) : CellDiffOp

    data class Added(val newIndex: Int) : CellDiffOp

    data class Removed(val oldIndex: Int) : CellDiffOp
}
