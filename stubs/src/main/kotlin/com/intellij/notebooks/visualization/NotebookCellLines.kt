// Stand-in for the IntelliJ notebooks module: a document's cells as line intervals, kept up to date with its text,
// and the providers that compute them.
package com.intellij.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.keyFMap.KeyFMap
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

interface NotebookCellLines {
    enum class MarkersAtLines { NO, TOP }

    /** One cell: its [ordinal], [type], its [lines] (marker lines included) and where its markers are. */
    data class Interval(
        val ordinal: Int,
        val type: CellType,
        val lines: IntRange,
        val markers: MarkersAtLines,
        val data: KeyFMap,
    ) {
        /** The cell's text without its marker line. */
        fun getContentText(document: Document): CharSequence {
            val first = if (markers == MarkersAtLines.TOP) lines.first + 1 else lines.first
            if (first > lines.last || first >= document.lineCount) return ""
            val last = lines.last.coerceAtMost(document.lineCount - 1)
            return document.charsSequence.subSequence(document.getLineStartOffset(first), document.getLineEndOffset(last))
        }

        fun getCellStartOffset(editor: Editor): Int =
            editor.document.getLineStartOffset(lines.first.coerceIn(0, editor.document.lineCount - 1))

        fun getCellEndOffset(editor: Editor): Int =
            editor.document.getLineEndOffset(lines.last.coerceIn(0, editor.document.lineCount - 1))
    }

    fun interface IntervalListener : EventListener {
        fun documentChanged(event: NotebookCellLinesEvent)
    }

    class IntervalListeners internal constructor() {
        private val listeners = CopyOnWriteArrayList<IntervalListener>()

        fun addListener(listener: IntervalListener) {
            listeners.add(listener)
        }

        fun addListener(listener: IntervalListener, parentDisposable: Disposable) {
            listeners.add(listener)
            Disposer.register(parentDisposable) { listeners.remove(listener) }
        }

        internal fun fire(event: NotebookCellLinesEvent) = listeners.forEach { it.documentChanged(event) }
    }

    val intervals: List<Interval>
    val intervalListeners: IntervalListeners

    companion object {
        @JvmField
        val INTERVAL_LANGUAGE_KEY: Key<Language> = Key.create("com.intellij.notebooks.visualization.NotebookCellLines.INTERVAL_LANGUAGE_KEY")

        /** Throws for a document whose cells no provider computes ([hasSupport] false). */
        @JvmStatic
        fun get(document: Document): NotebookCellLines =
            (NotebookCellLinesProvider.get(document) ?: error("No notebook cell lines provider for $document")).create(document)

        @JvmStatic
        fun hasSupport(document: Document): Boolean = NotebookCellLinesProvider.get(document) != null
    }
}

/** The cells before and after a document change. */
class NotebookCellLinesEvent(
    val documentEvent: DocumentEvent?,
    val oldIntervals: List<NotebookCellLines.Interval>,
    val newIntervals: List<NotebookCellLines.Interval>,
) {
    val isIntervalsChanged: Boolean get() = oldIntervals != newIntervals
}

fun interface IntervalsGenerator {
    fun makeIntervals(document: Document, event: DocumentEvent?): List<NotebookCellLines.Interval>
}

/** Computes the cells of documents; the one bound to a document is the one its cells come from. */
interface NotebookCellLinesProvider {
    fun create(document: Document): NotebookCellLines

    companion object {
        private val KEY = Key.create<NotebookCellLinesProvider>("com.intellij.notebooks.visualization.NotebookCellLinesProvider")

        @JvmStatic
        fun install(document: Document, provider: NotebookCellLinesProvider) = KEY.set(document, provider)

        @JvmStatic
        fun get(document: Document): NotebookCellLinesProvider? = KEY.get(document)

        /** The provider bound to [document]; throws when none is (the stand-in knows no provider by file type). */
        @JvmStatic
        fun getOrInstall(project: Project, document: Document): NotebookCellLinesProvider =
            get(document) ?: error("No notebook cell lines provider for $document in ${project.name}")
    }
}

/** Recomputes all cells of a document after every change (and when they are read after a change). */
open class NonIncrementalCellLinesProvider(private val generator: IntervalsGenerator) : NotebookCellLinesProvider {
    override fun create(document: Document): NotebookCellLines =
        synchronized(document) { LINES.get(document) ?: Lines(document, generator).also { LINES.set(document, it) } }

    private class Lines(private val document: Document, private val generator: IntervalsGenerator) : NotebookCellLines, DocumentListener {
        private var current: List<NotebookCellLines.Interval> = generator.makeIntervals(document, null)
        private var stamp = document.modificationStamp
        override val intervalListeners = NotebookCellLines.IntervalListeners()

        init {
            document.addDocumentListener(this)
        }

        override val intervals: List<NotebookCellLines.Interval>
            get() = update(null)

        override fun documentChanged(event: DocumentEvent) {
            update(event)
        }

        private fun update(event: DocumentEvent?): List<NotebookCellLines.Interval> {
            val change = synchronized(this) {
                if (stamp == document.modificationStamp) return current
                val old = current
                current = generator.makeIntervals(document, event)
                stamp = document.modificationStamp
                NotebookCellLinesEvent(event, old, current)
            }
            if (change.isIntervalsChanged) intervalListeners.fire(change)
            return change.newIntervals
        }
    }

    private companion object {
        val LINES = Key.create<NotebookCellLines>("com.intellij.notebooks.visualization.NonIncrementalCellLinesProvider.lines")
    }
}
