package ru.sydevex.jupyter.platform

import com.intellij.ide.ui.LafManagerListener
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.ui.CustomFoldingEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.notebookViewUpdater
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.Alarm
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * Renders markdown cells as Jupyter-style previews via the platform's custom
 * folding API: each markdown cell that is not being edited gets a
 * [CustomFoldingEditorCellViewComponent] showing the rendered preview.
 * The explicitly edited markdown cell stays raw; its marker line is hidden
 * by a collapsed fold region.
 *
 * All custom-fold registration is guarded, so a failure leaves the cell raw.
 */
class MarkdownCellRenderer(private val editor: EditorImpl) : Disposable {

    // key = markdown cell ordinal (stable identity for cache/collapse/signature)
    private val previewComponents = mutableMapOf<Int, CustomFoldingEditorCellViewComponent>()
    // math panels created by the previews; disposed together with the rendering.
    private val mathPanels = mutableListOf<MarkdownMathPanel>()
    // invisible (collapsed) fold regions hiding the marker line of the active cell.
    private val markerFolds = mutableListOf<FoldRegion>()
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    private var lastSignature: String? = null
    private var retries: Int = 0
    // ORDINALS of collapsed cells (source of truth: actions/keys toggle this set).
    private val collapsedOrdinals = mutableSetOf<Int>()
    // set ONLY by an explicit enterEdit() (click/Enter into a rendered cell);
    // a plain caret move does not activate a cell.
    private var editingMarkdownOrdinal: Int = -1

    fun install() {
        // The alarm, listeners and bus connection are parented to this, so all of them go with the
        // editor.
        Disposer.register(editor.disposable, this)
        editor.putUserData(RENDERER_KEY, this)
        refresh()
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) = schedule()
        }, this)
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = schedule()
        }, this)
        // theme switch → force a full re-render.
        ApplicationManager.getApplication()
            .messageBus.connect(this)
            .subscribe(LafManagerListener.TOPIC,
                LafManagerListener { lastSignature = null; schedule() })
        schedule()
    }

    private fun schedule() {
        if (editor.isDisposed) return
        // Cancelling first coalesces bursts of edits and caret moves into one refresh, 150 ms
        // after the last event.
        alarm.cancelAllRequests()
        // The editor may be disposed before the delayed request fires.
        alarm.addRequest({ if (!editor.isDisposed) refresh() }, REFRESH_DELAY_MS)
    }

    private fun refresh() {
        val doc = editor.document
        val cells = runCatching { NotebookCellInfoResolver.allCells(doc) }
            .onFailure { LOG.debug("cell-lines not ready for markdown render: ${it.message}"); return }
            .getOrThrow()
            .filter { it.kind == NotebookCellKind.MARKDOWN }

        // the inlay manager may not be ready yet → retry a few times.
        val inlayManager = NotebookCellInlayManager.get(editor)
        if (inlayManager == null) {
            // Bounded wait: 8 retries of 150 ms each is about 1.2 s.
            if (retries < MAX_RETRIES) { retries++; schedule() }
            return
        }

        // Drop ordinals of cells that no longer exist, so stale entries do not linger in the
        // signature.
        collapsedOrdinals.retainAll(cells.map { it.ordinal }.toSet())

        // the original notebook model supplies markdown cell attachments by ordinal.
        val notebook: Notebook? = resolveNotebook()

        val caretLine = editor.caretModel.currentCaret.logicalPosition.line
        // the edited markdown cell = the EXPLICITLY edited one (enterEdit).
        // A caret moving out of its content lines reverts it. In command mode
        // no cell is active — everything renders as a preview;
        // a new edit is initiated only by click/Enter.
        if (editingMarkdownOrdinal >= 0) {
            val cur = cells.firstOrNull { it.ordinal == editingMarkdownOrdinal }
            val commandMode = CellModeController.get(editor)?.mode ==
                CellModeController.Mode.COMMAND
            // The marker line is firstLine, so a caret resting on it counts as outside the content
            // and also ends editing.
            if (cur == null || commandMode || caretLine !in (cur.firstLine + 1)..cur.lastLine) {
                editingMarkdownOrdinal = -1
            }
        }
        // The expected number of mounted previews; it is compared with previewComponents.size for
        // the early exit and the retry check.
        val expectedVisible = cells.count { !isActive(it, caretLine) }

        // trust state is passed to the previews and is part of the signature.
        val trust = NotebookTrustQuery.getInstance()
        val trusted = trust.isEditorTrusted(editor)

        // render-cache key covers cell TEXT, active cell, collapsed set, trust
        val activeOrd = activeOrdinal(cells, caretLine)
        // The active cell contributes only "ord:active", not its text, so typing inside it does
        // not change the signature or rebuild the previews. For example, with cell 3 active, cell
        // 1 collapsed and the editor trusted: "3|1:<len>:<hash>;3:active|c=1|t=true".
        val sig = buildString {
            append(activeOrd).append('|')
            append(cells.joinToString(";") { c ->
                if (c.ordinal == activeOrd) "${c.ordinal}:active"
                else "${c.ordinal}:${c.contentText.length}:${c.contentText.hashCode()}"
            })
            // Sorted, so the set's iteration order cannot change the signature.
            append("|c=").append(collapsedOrdinals.sorted().joinToString(","))
            append("|t=").append(trusted)
        }
        // Skip only when nothing changed and every expected preview is mounted; a cell whose mount
        // failed earlier makes the counts differ and forces a rebuild.
        if (sig == lastSignature && previewComponents.size == expectedVisible) return
        // A new layout gets a fresh budget of MAX_RETRIES mount attempts.
        if (sig != lastSignature) retries = 0
        lastSignature = sig
        disposeRendering()

        val total = doc.lineCount
        // An empty document has lineCount 0; clamping keeps lastLine at 0.
        val lastLine = (total - 1).coerceAtLeast(0)

        // Hide the active cell's marker line with a collapsed fold region.
        val foldModel = editor.foldingModel
        foldModel.runBatchFoldingOperation {
            for (c in cells) {
                if (!isActive(c, caretLine)) continue
                val mLine = c.firstLine
                if (mLine !in 0..lastLine) continue
                val s = doc.getLineStartOffset(mLine)
                // The last line has no following line start, so the fold runs to the end of the
                // text.
                val e = if (mLine + 1 <= lastLine) doc.getLineStartOffset(mLine + 1) else doc.textLength
                // An empty marker line at the end of the document gives a zero-length range, which
                // cannot be folded.
                if (e <= s) continue
                // The empty placeholder hides the marker line entirely; with neverExpands it
                // cannot be expanded.
                val fold = foldModel.createFoldRegion(s, e, "", null, /* neverExpands = */ true)
                if (fold != null) { fold.isExpanded = false; markerFolds.add(fold) }
            }
        }
        // Mount the jupyter-style preview per non-active cell, inside
        // notebookViewUpdater.update so the components get the editor's
        // update context.
        editor.notebookViewUpdater.update { ctx ->
        for (cell in cells) {
            if (isActive(cell, caretLine)) continue
            val ord = cell.ordinal
            // getOrNull yields null for an ordinal outside the list; non-markdown cells also give
            // null attachments.
            val attachments = (notebook?.cells?.getOrNull(ord) as? Cell.Markdown)?.attachments
            // Start of the first content line, clamped to the document. For example, firstLine 4
            // gives the start of line 5.
            val editOffset = editOffsetOf(cell)
            // a missing cell leaves it raw; the next refresh retries.
            val jCell = runCatching { inlayManager.getCell(ord) }.getOrNull() ?: continue
            val preview = try {
                MarkdownPreviewFactory.buildPreview(
                    editor = editor, content = cell.contentText, attachments = attachments,
                    collapsed = ord in collapsedOrdinals, ordinal = ord,
                    trusted = trusted, editOffset = editOffset,
                    mathPanelSink = mathPanels,
                    // Text typed above the cell moves it without changing the signature, so the
                    // offset is looked up again when the preview is clicked.
                    onEnterEdit = { off -> enterEdit(currentEditOffset(ord) ?: off) },
                    onSelectCell = { off -> selectCell(currentEditOffset(ord) ?: off) },
                    onToggleCollapse = { o -> toggleCollapse(o) },
                    // whether this cell is the active one in the cell-mode controller.
                    isSelected = { CellModeController.get(editor)?.isActiveCell(ord) ?: false },
                )
            } catch (t: Throwable) {
                LOG.info("markdown render failed (leaving raw): ${t.message}"); continue
            }
            val component = CustomFoldingEditorCellViewComponent(jCell, preview)
            try {
                component.updateCellFolding(ctx)
            } catch (t: Throwable) {
                LOG.info("markdown custom-fold skipped for ord=$ord: ${t.message}")
                Disposer.dispose(component)
                continue
            }
            previewComponents[ord] = component
        }
        }
        // retry briefly until every preview is mounted.
        if (previewComponents.size < expectedVisible && retries < MAX_RETRIES) {
            retries++; schedule()
        } else {
            retries = 0
        }
    }

    /** a cell is "active" when it is the explicitly edited markdown cell
     *  (enterEdit) and the caret is within its content lines. */
    private fun isActive(cell: NotebookCellInfo, caretLine: Int): Boolean =
        caretLine in (cell.firstLine + 1)..cell.lastLine && cell.ordinal == editingMarkdownOrdinal

    private fun activeOrdinal(cells: List<NotebookCellInfo>, caretLine: Int): Int =
        cells.firstOrNull { isActive(it, caretLine) }?.ordinal ?: -1

    /** toggles the collapsed state of a cell; the signature includes the
     *  collapsed set → refresh() rebuilds cleanly. */
    internal fun toggleCollapse(ordinal: Int) {
        // remove returns false when the ordinal is absent, and then it is added instead.
        if (!collapsedOrdinals.remove(ordinal)) collapsedOrdinals += ordinal
        lastSignature = null; schedule()
    }

    /** The start of cell [ordinal]'s first content line as the document stands now. */
    private fun currentEditOffset(ordinal: Int): Int? =
        runCatching { NotebookCellInfoResolver.allCells(editor.document) }.getOrNull()
            ?.firstOrNull { it.ordinal == ordinal }?.let { editOffsetOf(it) }

    /** The start of [cell]'s first content line, clamped to the document. */
    private fun editOffsetOf(cell: NotebookCellInfo): Int {
        val doc = editor.document
        return doc.getLineStartOffset((cell.firstLine + 1).coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0)))
    }

    /** cell → edit: puts the caret into a markdown cell, which then
     *  reverts to raw markdown for editing. */
    internal fun enterEdit(editOffset: Int) {
        if (editor.isDisposed) return
        // explicitly mark the target cell as "being edited" by an ordinal lookup.
        // This is the ONLY entry that activates a cell.
        val off = editOffset.coerceIn(0, editor.document.textLength)
        val ord = runCatching {
            NotebookCellInfoResolver.cellAt(editor.document, editor.document.getLineNumber(off))
        }.getOrNull()?.ordinal
        // When no cell is found at the offset, no cell becomes active.
        editingMarkdownOrdinal = ord ?: -1
        editor.caretModel.moveToOffset(off)
        editor.contentComponent.requestFocusInWindow()
        CellModeController.get(editor)?.enterEdit()   // command→edit
        schedule()
    }

    /** cell → selected (command mode) without entering edit mode. */
    internal fun selectCell(editOffset: Int) {
        if (editor.isDisposed) return
        // In command mode the next refresh clears editingMarkdownOrdinal, so the cell renders as a
        // preview.
        CellModeController.get(editor)?.enterCommand()
        editor.caretModel.moveToOffset(editOffset.coerceIn(0, editor.document.textLength))
        editor.contentComponent.requestFocusInWindow()
        schedule()
    }

    private fun disposeRendering() {
        previewComponents.values.forEach { Disposer.dispose(it) }
        previewComponents.clear()
        if (markerFolds.isNotEmpty()) {
            val foldModel = editor.foldingModel
            foldModel.runBatchFoldingOperation {
                // Regions invalidated by document edits are skipped.
                markerFolds.forEach { if (it.isValid) foldModel.removeFoldRegion(it) }
            }
            markerFolds.clear()
        }
        mathPanels.forEach { Disposer.dispose(it) }; mathPanels.clear()
    }

    override fun dispose() = disposeRendering()

    /** resolves the original notebook model bound to the editor's file. */
    private fun resolveNotebook(): Notebook? {
        val file = FileDocumentManager.getInstance().getFile(editor.document)
        // Only this file type carries the notebook binding; otherwise previews get no attachments.
        val py = file as? JupyterPythonLightVirtualFile ?: return null
        return py.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
    }

    companion object {
        private val LOG = Logger.getInstance(MarkdownCellRenderer::class.java)
        private const val REFRESH_DELAY_MS = 150
        private const val MAX_RETRIES = 8
        private val RENDERER_KEY = Key.create<MarkdownCellRenderer>("openide.jupyter.markdownRenderer")

        /** External entry point: schedules a full refresh for an editor, if attached. */
        fun refreshFor(editor: Editor) {
            // Does nothing for an editor with no installed renderer.
            editor.getUserData(RENDERER_KEY)?.scheduleRefresh()
        }
    }

    /**
     * Clearing the signature forces a rebuild even when no cell text has changed.
     */
    fun scheduleRefresh() { lastSignature = null; schedule() }
}
