/*
 * Splits a document into notebook cell intervals using the marker lines found by
 * `CellMarkerScanner`. The provider is non-incremental, so the generator rebuilds the whole
 * interval list from the full text on each call. Text before the first marker becomes a RAW
 * interval. Each marker then starts an interval of its own type that runs up to the next marker or
 * to the end of the document. Every interval carries `JupyterPythonLanguage` under
 * `INTERVAL_LANGUAGE_KEY`.
 */
package ru.sydevex.jupyter.platform

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.IntervalsGenerator
import com.intellij.notebooks.visualization.NonIncrementalCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.util.keyFMap.KeyFMap

/**
 * Разбивает документ на интервалы ячеек по маркерам, найденным [CellMarkerScanner].
 */
@Suppress("UnstableApiUsage")
class JupyterPythonCellLinesProvider : NonIncrementalCellLinesProvider(JupyterPythonIntervalsGenerator) {

    private object JupyterPythonIntervalsGenerator : IntervalsGenerator {
        /**
         * The event is ignored. The line count is raised to at least 1, so an empty document still
         * produces the range `0 until 1`.
         */
        override fun makeIntervals(
            document: Document,
            event: DocumentEvent?,
        ): List<NotebookCellLines.Interval> = buildIntervals(
            chars = document.charsSequence,
            totalLineCount = document.lineCount.coerceAtLeast(1),
        )

        internal fun buildIntervals(chars: CharSequence, totalLineCount: Int): List<NotebookCellLines.Interval> {
            val markers = CellMarkerScanner.scan(chars)
            // One language map instance is shared by every interval in the result.
            val langData = KeyFMap.EMPTY_MAP.plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, JupyterPythonLanguage)
            val result = mutableListOf<NotebookCellLines.Interval>()
            // With no markers, the whole document becomes a single RAW interval with no marker
            // line.
            if (markers.isEmpty()) {
                result.add(
                    NotebookCellLines.Interval(
                        ordinal = 0,
                        type = CellType.RAW,
                        lines = 0 until totalLineCount,
                        markers = NotebookCellLines.MarkersAtLines.NO,
                        data = langData,
                    )
                )
                return result
            }
            // Преамбула ДО первого маркера → RAW интервал без markers.
            if (markers.first().lineIndex > 0) {
                result.add(
                    NotebookCellLines.Interval(
                        ordinal = 0,
                        type = CellType.RAW,
                        lines = 0 until markers.first().lineIndex,
                        markers = NotebookCellLines.MarkersAtLines.NO,
                        data = langData,
                    )
                )
            }
            markers.forEachIndexed { i, m ->
                val startLine = m.lineIndex
                // The last marker's interval extends to `totalLineCount`, which is exclusive.
                val lastLine = (markers.getOrNull(i + 1)?.lineIndex ?: totalLineCount)
                // `result.size` is used as the ordinal, so it counts the preamble and keeps the
                // ordinals consecutive from 0.
                result.add(
                    NotebookCellLines.Interval(
                        ordinal = result.size,
                        type = m.type,
                        lines = startLine until lastLine,
                        markers = NotebookCellLines.MarkersAtLines.TOP,
                        data = langData,
                    )
                )
            }
            return result
        }
    }

    companion object {
        // internal: доступ для тестов того же модуля.
        internal fun buildIntervalsForTesting(
            chars: CharSequence,
            totalLineCount: Int,
        ): List<NotebookCellLines.Interval> =
            JupyterPythonIntervalsGenerator.buildIntervals(chars, totalLineCount)
    }
}
