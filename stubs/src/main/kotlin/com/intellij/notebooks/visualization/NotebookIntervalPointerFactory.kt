// Stand-in for the IntelliJ notebooks module: pointers to cells that follow them while cells are added and removed.
package com.intellij.notebooks.visualization

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.Collections
import java.util.WeakHashMap

interface NotebookIntervalPointer {
    /** The cell pointed at now; null once it is gone. */
    fun get(): NotebookCellLines.Interval?
}

interface NotebookIntervalPointerFactory {
    fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer

    companion object {
        /** The key the factory of a document is kept under (found by this class's name). */
        private val KEY: Key<NotebookIntervalPointerFactory> = Key.create(NotebookIntervalPointerFactory::class.java.name)

        @JvmStatic
        fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? = KEY.get(editor.document)
    }
}

interface NotebookIntervalPointerFactoryProvider {
    fun create(project: Project, document: Document): NotebookIntervalPointerFactory
}

/**
 * On each change of the cells, pointers to cells before and after the changed run move with them; pointers into the
 * changed run are cleared.
 */
class NotebookIntervalPointerFactoryImpl(
    private val cellLines: NotebookCellLines,
    private val document: Document,
    private val undoManager: UndoManager?,
    private val project: Project,
) : NotebookIntervalPointerFactory, NotebookCellLines.IntervalListener {
    private class Pointer(var ordinal: Int?, val lines: NotebookCellLines) : NotebookIntervalPointer {
        override fun get(): NotebookCellLines.Interval? = ordinal?.let { lines.intervals.getOrNull(it) }
    }

    private val pointers: MutableSet<Pointer> = Collections.newSetFromMap(WeakHashMap())

    override fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer =
        synchronized(pointers) { Pointer(interval.ordinal, cellLines).also { pointers.add(it) } }

    /**
     * The undoManager argument goes unused here, so undoing a change does not bring cleared
     * pointers back; the notebooks module registers pointer changes with undo.
     */
    override fun documentChanged(event: NotebookCellLinesEvent) {
        val old = event.oldIntervals
        val new = event.newIntervals
        var prefix = 0
        while (prefix < old.size && prefix < new.size && old[prefix].type == new[prefix].type && old[prefix].lines == new[prefix].lines) prefix++
        var suffix = 0
        while (suffix < old.size - prefix && suffix < new.size - prefix &&
            old[old.size - 1 - suffix].type == new[new.size - 1 - suffix].type &&
            old[old.size - 1 - suffix].lines.count() == new[new.size - 1 - suffix].lines.count()) suffix++
        synchronized(pointers) {
            for (p in pointers) {
                val o = p.ordinal ?: continue
                p.ordinal = when {
                    o < prefix -> o
                    o >= old.size - suffix -> o + new.size - old.size
                    else -> null
                }
            }
        }
    }
}
