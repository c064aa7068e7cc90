// Stand-in for the IntelliJ Platform: the diff viewer: diff editors over the sides (one per side, or one unified view),
// and the line diff of the two sides for printing.
package com.intellij.diff.impl

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.FileContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.awt.BorderLayout
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class DiffViewerImpl(context: DiffContext, private val request: ContentDiffRequest, unified: Boolean = false) : FrameDiffTool.DiffViewer {
    private val documents: List<Document> = request.contents.map { documentOf(it) }
    private val editors = ArrayList<Editor>()
    private val panel = JPanel(GridLayout(1, if (unified) 1 else documents.size))

    init {
        val factory = EditorFactory.getInstance()
        // The unified view is one read-only document of the space-, `-`- or `+`-prefixed lines
        // from unifiedLines, unlike the platform's unified viewer, which shows the sides' real
        // text and marks changes by highlighting.
        val views = if (unified) listOf(factory.createDocument(unifiedLines().joinToString("\n")).also { it.setReadOnly(true) }) else documents
        views.forEachIndexed { i, document ->
            val file = if (unified) null else request.contents[i].let { (it as? DocumentContent)?.highlightFile ?: (it as? FileContent)?.file }
            val editor = factory.createEditor(document, context.project, file, unified || !document.isWritable, EditorKind.DIFF)
            editors.add(editor)
            panel.add(JPanel(BorderLayout()).apply {
                if (!unified) add(JLabel(request.contentTitles[i].orEmpty()), BorderLayout.NORTH)
                add(editor.component, BorderLayout.CENTER)
            })
        }
    }

    override fun getComponent(): JComponent = panel

    override fun getPreferredFocusedComponent(): JComponent? = editors.lastOrNull()?.contentComponent

    /** The request's titles and the line diff of its first two sides (`-` first side only, `+` second only). */
    fun describe(): String = buildString {
        append("--- ").append(request.contentTitles.getOrNull(0).orEmpty()).append('\n')
        append("+++ ").append(request.contentTitles.getOrNull(1).orEmpty()).append('\n')
        unifiedLines().forEach { append(it).append('\n') }
    }.trimEnd()

    /**
     * A plain longest-common-subsequence line diff with no ignore-whitespace or inner-line change
     * options, which the platform's diff viewers offer.
     */
    private fun unifiedLines(): List<String> {
        val a = documents.getOrNull(0)?.text?.lines().orEmpty()
        val b = documents.getOrNull(1)?.text?.lines().orEmpty()
        // Longest common subsequence of lines, walked from the start.
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        val out = ArrayList<String>()
        var i = 0
        var j = 0
        while (i < a.size || j < b.size) {
            when {
                i < a.size && j < b.size && a[i] == b[j] -> { out.add(" " + a[i]); i++; j++ }
                i < a.size && (j == b.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> { out.add("-" + a[i]); i++ }
                else -> { out.add("+" + b[j]); j++ }
            }
        }
        return out
    }

    override fun dispose() {
        editors.forEach { EditorFactory.getInstance().releaseEditor(it) }
        editors.clear()
    }

    private companion object {
        fun documentOf(content: DiffContent): Document = when (content) {
            is DocumentContent -> content.document
            is FileContent -> FileDocumentManager.getInstance().getDocument(content.file)
                ?: EditorFactory.getInstance().createDocument(String(content.file.contentsToByteArray(), content.file.charset))
            else -> EditorFactory.getInstance().createDocument("").also { it.setReadOnly(true) }
        }
    }
}
