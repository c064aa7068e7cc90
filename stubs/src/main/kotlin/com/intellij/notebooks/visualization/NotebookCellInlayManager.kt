// Stand-in for the IntelliJ notebooks module: the cells of a notebook editor, kept in step with its cell lines and caret.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeNotifier
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.ui.JBUI

class NotebookCellInlayManager private constructor(val editor: EditorImpl) : Disposable {
    private val cellList = ArrayList<EditorCell>()

    val cells: List<EditorCell> get() = ArrayList(cellList)

    /** The space below the last cell. */
    var endNotebookInlays: List<Inlay<*>> = emptyList()

    fun getCell(ordinal: Int): EditorCell = cellList[ordinal]

    /** Makes the cells and follows changes of the cells, the caret and the layout from now on. */
    fun initialize() {
        val lines = NotebookCellLines.get(editor.document)
        sync(lines.intervals)
        lines.intervalListeners.addListener({ e -> if (e.isIntervalsChanged) sync(e.newIntervals) }, this)
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = updateSelection()
        }, this)
        runCatching { JupyterBoundsChangeNotifier.get(editor) }.getOrNull()?.subscribe(this) { cellList.forEach { it.checkAndRebuildInlays() } }
        endNotebookInlays = listOfNotNull(editor.inlayModel.addBlockElement(editor.document.textLength, true, false, Int.MIN_VALUE, EndSpace))
    }

    /** Asks every cell's outputs again (keeping components their factories find the same). */
    fun updateAllOutputs() = cellList.forEach { it.updateOutputs() }

    /** Cell i follows interval i: kept while its type stays, made anew otherwise. */
    private fun sync(intervals: List<NotebookCellLines.Interval>) {
        for ((i, interval) in intervals.withIndex()) {
            val old = cellList.getOrNull(i)
            if (old != null && old.intervalOrNull?.type == interval.type) {
                if (old.intervalOrNull != interval) {
                    old.intervalOrNull = interval
                    old.checkAndRebuildInlays()
                    old.updateOutputs()
                }
                continue
            }
            old?.let { Disposer.dispose(it) }
            val cell = EditorCell(editor, interval)
            Disposer.register(this, cell)
            if (old == null) cellList.add(cell) else cellList[i] = cell
            cell.start()
        }
        while (cellList.size > intervals.size) Disposer.dispose(cellList.removeAt(cellList.size - 1))
        updateSelection()
    }

    private fun updateSelection() {
        val model = editor.cellSelectionModel
        for (cell in cellList) cell.intervalOrNull?.let { cell.setSelected(model.isSelectedCell(it)) }
    }

    override fun dispose() {
        cellList.clear()
    }

    private object EndSpace : EditorCustomElementRenderer {
        override fun calcWidthInPixels(inlay: Inlay<*>): Int = 1
        override fun calcHeightInPixels(inlay: Inlay<*>): Int = JBUI.scale(24)
    }

    companion object {
        private val KEY = Key.create<NotebookCellInlayManager>("com.intellij.notebooks.visualization.NotebookCellInlayManager")

        @JvmStatic
        fun get(editor: com.intellij.openapi.editor.Editor): NotebookCellInlayManager? = KEY.get(editor)

        @JvmStatic
        fun install(editor: EditorImpl): NotebookCellInlayManager =
            get(editor) ?: NotebookCellInlayManager(editor).also {
                Disposer.register(editor.disposable, it)
                KEY.set(editor, it)
            }
    }
}
