package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import ru.sydevex.jupyter.platform.CellModeController
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * Однoклавишные команды Command Mode и последовательность `d, d` (удалить ячейку).
 * Последовательность `d, …` обслуживается как state machine:
 * `d, d` = удалить; любая другая клавиша после `d` сбрасывает pending.
 * При мульти-селекте контроллера удаление, копирование и вырезание
 * применяются ко всему выбранному диапазону ячеек.
 */
object JupyterCommandKeys {

    /**
     * Возвращает команду (или null) и новое значение pending-`d`.
     */
    fun resolve(c: Char, pendingD: Boolean): Pair<CellCommand?, Boolean> = when {
        // Jupyter-стиль: двойное нажатие ‘d, d’ удаляет ячейку.
        c == 'd' && pendingD -> CellCommand.DELETE to false
        // Любая другая клавиша после ‘d’ сбрасывает pending.
        pendingD -> null to false
        // A first 'd' yields no command. It only arms pending, so the next key decides between
        // DELETE and a reset.
        c == 'd' -> null to true
        else -> bareKeyCommand(c) to false
    }

    /** Доступны в Command Mode: A B M R Y C X V. */
    private fun bareKeyCommand(c: Char): CellCommand? = when (c) {
        'a' -> CellCommand.ADD_ABOVE
        'b' -> CellCommand.ADD_BELOW
        'm' -> CellCommand.TO_MARKDOWN
        'r' -> CellCommand.TO_RAW
        'y' -> CellCommand.TO_CODE
        'c' -> CellCommand.COPY
        'x' -> CellCommand.CUT
        'v' -> CellCommand.PASTE
        else -> null
    }

    /**
     * Обрабатывает одну печатную клавишу в Command Mode: резолвит команду, выполняет её
     * над текущей ячейкой (или мульти-селектом) и вызывает [CellModeController.syncAfterCellOp].
     */
    fun handle(editor: Editor, c: Char) {
        val controller = CellModeController.get(editor) ?: return
        val (command, nextPendingD) = resolve(c, controller.pendingD)
        // Сохранить pending-`d` flag; уведомить контроллер при смене.
        val pendingDChanged = controller.pendingD != nextPendingD
        controller.pendingD = nextPendingD
        if (pendingDChanged) controller.notifyModeChanged()
        if (command == null) return  // незнакомая клавиша или ожидание второго `d`

        // Every command needs a project. Without one the key still updates pending but does
        // nothing else.
        val project = editor.project ?: return
        val line = editor.caretModel.currentCaret.logicalPosition.line
        // When the caret line resolves to no cell, no command runs, even with a multi-selection.
        val cell = NotebookCellInfoResolver.cellAt(editor.document, line) ?: return
        val sel = controller.selection
        // Мульти-селект учитывается, только если его диапазон в пределах текущих ячеек.
        val cells = NotebookCellInfoResolver.allCells(editor.document)
        // The bound check keeps the cells[sel.min] and cells[sel.max] lookups below in range. A
        // stale selection falls back to the caret's single cell.
        val multi = sel != null && sel.isMulti && sel.max < cells.size
        when (command) {
            CellCommand.ADD_ABOVE -> CellEditing.addAbove(project, editor, cell, NotebookCellKind.CODE)
            CellCommand.ADD_BELOW -> CellEditing.addBelow(project, editor, cell, NotebookCellKind.CODE)
            // При мульти-селекте удаляются все выбранные ячейки.
            CellCommand.DELETE -> if (multi) {
                // The last argument is true only when the selection covers every cell. For
                // example, sel 0..2 with 3 cells gives true.
                CellEditing.deleteCells(
                    project, editor,
                    cells[sel!!.min].firstLine, cells[sel.max].lastLine,
                    sel.min == 0 && sel.max == cells.size - 1
                )
            } else {
                CellEditing.delete(project, editor, cell)
            }
            CellCommand.TO_CODE -> CellEditing.changeType(project, editor, cell, NotebookCellKind.CODE)
            CellCommand.TO_MARKDOWN -> CellEditing.changeType(project, editor, cell, NotebookCellKind.MARKDOWN)
            CellCommand.TO_RAW -> CellEditing.changeType(project, editor, cell, NotebookCellKind.RAW)
            CellCommand.COPY -> if (multi)
                CellEditing.copyCells(editor, cells[sel!!.min].firstLine, cells[sel.max].lastLine)
            else
                CellEditing.copyCell(editor, cell)
            CellCommand.CUT -> if (multi) {
                // Сначала копируем диапазон, затем удаляем его.
                CellEditing.copyCells(editor, cells[sel!!.min].firstLine, cells[sel.max].lastLine)
                CellEditing.deleteCells(
                    project, editor,
                    cells[sel.min].firstLine, cells[sel.max].lastLine,
                    sel.min == 0 && sel.max == cells.size - 1
                )
            } else {
                CellEditing.cutCell(project, editor, cell)
            }
            // Paste always targets the caret cell, even with a multi-selection.
            CellCommand.PASTE -> CellEditing.pasteBelow(project, editor, cell)
        }
        // Синхронизировать контроллер после операции над ячейками.
        controller.syncAfterCellOp()
    }
}
