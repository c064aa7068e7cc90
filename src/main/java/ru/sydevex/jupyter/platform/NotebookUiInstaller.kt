package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.ui.DecoratedEditor
import com.intellij.notebooks.visualization.ui.NotebookViewUpdater
import com.intellij.notebooks.visualization.ui.NotebookVisibleCellsBatchUpdater
import com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeNotifier
import com.intellij.notebooks.visualization.ui.providers.hover.NotebookEditorCellHoverDetector
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.ui.JBUI
import java.awt.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Force-installs the notebook visualization UI components on a freshly created
 * Jupyter cell editor.
 *
 * Instead of relying on the platform's extension-point auto-attach, the
 * installers are called directly by class.
 *
 * The whole install is wrapped in a try/catch; if anything throws, the editor
 * stays in plain-text mode.
 */
object NotebookUiInstaller {

  private val LOG = Logger.getInstance(NotebookUiInstaller::class.java)

  /**
   * Project-scoped coroutine scope used by [install] to run the EDT-bound work
   * asynchronously in a fresh coroutine on `Dispatchers.EDT`, after the
   * caller has returned.
   */
  @Service(Service.Level.PROJECT)
  class InstallerScope(val scope: CoroutineScope)

  /**
   * Schedules [installOnEdt] on the EDT via the project-level [InstallerScope].
   * The heavy work never runs inside the caller's own call stack.
   */
  fun install(editor: Editor) {
    // Only EditorImpl instances get the notebook UI; any other Editor is left untouched.
    val impl = editor as? EditorImpl ?: return
    // An editor without a project has no InstallerScope to run on, so nothing is installed.
    val project = impl.project ?: return
    val scope = project.service<InstallerScope>().scope
    // The body runs later on the EDT, after install() has returned, so the editor may already be
    // closed by the time it starts.
    scope.launch(Dispatchers.EDT + ModalityState.defaultModalityState().asContextElement()) {
      // Editor may have been closed before we got a slot — short-circuit cheaply.
      if (impl.isDisposed) return@launch
      installOnEdt(impl)
    }
  }

  private suspend fun installOnEdt(editor: EditorImpl) {
    val project = editor.project ?: return
    // The tag uses the document hash, so every log line for one document shares a prefix even if
    // it opens in several editors.
    val tag = "OpenIDE-Jupyter install[${editor.document.hashCode()}]"
    LOG.info("$tag: start; editorImpl=${editor.hashCode()} kind=${editor.editorKind} vf=${editor.virtualFile?.name}")
    try {
      // Bind our position provider directly to the editor's Document so the
      // platform's per-Document NotebookCellLinesProvider call returns ours
      // for every Jupyter editor regardless of how it is later wrapped.
      NotebookCellLinesProvider.install(editor.document, JupyterPythonCellLinesProvider())
      LOG.info("$tag: step1 OK — CellLinesProvider bound directly to document")

      // IntervalPointerFactory — needed by the manager to populate `cells`.
      if (NotebookIntervalPointerFactory.getOrNull(editor) == null) {
        val factory = JupyterPythonIntervalPointerFactoryProvider()
          .create(project, editor.document)
        // If no key with this class name exists yet, findKeyByName gives null and error() throws;
        // the catch below then leaves the editor as plain text.
        @Suppress("UNCHECKED_CAST")
        val key = NotebookIntervalPointerFactory::class.java.name
          .let { com.intellij.openapi.util.Key.findKeyByName(it) } as? Key<NotebookIntervalPointerFactory>
          ?: error("NotebookIntervalPointerFactory key not initialized by companion")
        // The factory is stored on the Document rather than the editor, so every editor of this
        // document sees it.
        key.set(editor.document, factory)
        LOG.info("$tag: step2 OK — IntervalPointerFactory installed via findKeyByName")
      } else {
        LOG.info("$tag: step2 SKIP — IntervalPointerFactory already present")
      }

      // BoundsChangeNotifier — used by paintCells
      JupyterBoundsChangeNotifier.install(editor)
      LOG.info("$tag: step3 OK — JupyterBoundsChangeNotifier installed")

      // Notebook editor appearance. Must run before we touch the editor
      // background, since appearance carries the notebook editor body color.
      NotebookEditorAppearanceProvider.install(editor)
      LOG.info("$tag: step4 OK — NotebookEditorAppearanceProvider.install done")

      // Colour the editor body with the appearance's editor background.
      val appearance = com.intellij.notebooks.ui.visualization.NotebookUtil
        .getNotebookAppearance(editor)
      // This is read only after step 4, because the appearance is what supplies this colour.
      val initialBg = appearance.editorBackgroundColor()
      LOG.info(
        "$tag: step5 colors — scheme='${editor.colorsScheme.name}' " +
          "defaultBg=${toHex(editor.colorsScheme.defaultBackground)} " +
          "appearance.editorBg=${toHex(initialBg)} appearance.codeCellBg=${toHex(appearance.codeCellBackgroundColor())}"
      )
      // This sets the body colour once; later scheme switches are handled by the listener below.
      editor.backgroundColor = initialBg

      // Re-apply the background and caret-row colour on scheme changes.
      // The connection is bound to the editor's own disposable, so it
      // auto-unsubscribes when the editor closes.
      val connection = com.intellij.openapi.application.ApplicationManager.getApplication()
        .messageBus
        .connect(editor.disposable)
      connection.subscribe(
        com.intellij.openapi.editor.colors.EditorColorsManager.TOPIC,
        com.intellij.openapi.editor.colors.EditorColorsListener {
          // Re-read the desired bg + caret-row from the new scheme.
          val newBg = appearance.editorBackgroundColor()
          // The listener holds the appearance captured above and reads its colour again, so the
          // new value comes from that same object.
          LOG.info("$tag: editorBackgroundColor changed to ${toHex(newBg)}")
          editor.backgroundColor = newBg
          applyCaretRowColor(editor)
        }
      )
      // The subscription only reacts to later scheme changes, so the caret-row colour is applied
      // once here for the current scheme.
      applyCaretRowColor(editor)
      LOG.info("$tag: step5b OK — caret-row color override applied (NotebookColors.caretRow)")

      // Install our own NotebookCellSelectionModel BEFORE the manager, so
      // the manager is wired to our model rather than the default one.
      //
      // The key is primed by reading `editor.cellSelectionModel` before it
      // is looked up by name.
      editor.cellSelectionModel
      // If the key is still absent after priming, the install goes on and the editor keeps
      // whatever selection model it already had.
      @Suppress("UNCHECKED_CAST")
      val selectionModelKey = com.intellij.openapi.util.Key.findKeyByName(
        com.intellij.notebooks.visualization.NotebookCellSelectionModel::class.java.name
      ) as Key<NotebookCellSelectionModel>?
      if (selectionModelKey != null) {
        selectionModelKey.set(editor, JupyterPythonSelectionModelProvider().create(editor))
        LOG.info("$tag: step6 OK — NotebookCellSelectionModel installed")
      } else {
        LOG.warn("$tag: step6 FAIL — NotebookCellSelectionModel key not found after priming")
      }

      // Notebook auxiliary services used by notebook actions that subscribe
      // to the before-editor-disposable.
      com.intellij.notebooks.visualization.JupyterBeforeEditorDisposable.create(editor)
      LOG.info("$tag: step6b OK — JupyterBeforeEditorDisposable created")

      // The platform's `PaintCellsEditorComponent` (cell background painter)
      // only renders when a manager has been installed via
      // `DecoratedEditor.install(editor, manager)`. The `backgroundColor` set
      // in step 5 paints the body; the paint layer on top of it paints cell
      // boundaries and active-cell tinting when `cells` is non-empty.

      // NotebookViewUpdater drives catch-up `updateView()` calls after
      // vertical visibility/geometry changes.
      NotebookViewUpdater.install(editor)
      LOG.info("$tag: step6c OK — NotebookViewUpdater installed")

      // The manager supplies paintCells with its populated cells collection;
      // the rest of the install set wires the notebook-specific subscribers
      // (hover detection, visibility batching).
      val manager = NotebookCellInlayManager.install(editor)
      LOG.info("$tag: step7 OK — NotebookCellInlayManager.install returned manager=${manager.hashCode()}")
      DecoratedEditor.install(editor, manager)
      LOG.info("$tag: step8 OK — DecoratedEditor installed")
      NotebookVisibleCellsBatchUpdater.install(editor)
      LOG.info("$tag: step8b OK — NotebookVisibleCellsBatchUpdater installed")
      // initialize() runs only after DecoratedEditor and the batch updater are in place, so they
      // are wired before cells are filled.
      manager.initialize()
      LOG.info("$tag: step9 OK — manager.initialize() done; cells=${manager.cells.size}")
      // Cell hover detection — triggers repaints on cell hover.
      NotebookEditorCellHoverDetector.install(manager)
      LOG.info("$tag: step9a OK — NotebookEditorCellHoverDetector installed")
      // Hide the `%%md` / `%%code` / `%%raw` markers.
      CellMarkerHider(editor).install()
      LOG.info("$tag: step9b OK — CellMarkerHider installed")
      // Inflate empty cells in the underlying document so they keep a
      // visible body and don't collapse into adjacent headers/footers.
      EmptyCellPadder(editor).install()
      LOG.info("$tag: step9b2 OK — EmptyCellPadder installed")
      // Hide the platform's per-line code-fold bars inside each cell body.
      CodeCellGutterBarSuppressor(editor).install()
      LOG.info("$tag: step9c OK — CodeCellGutterBarSuppressor installed")
      // Render `%%md` cells as HTML inlays.
      MarkdownCellRenderer(editor).install()
      LOG.info("$tag: step9d OK — MarkdownCellRenderer installed")
      // Collapse cell inputs such as `%%<kind>` marker lines.
      CellInputCollapser(editor).install()
      LOG.info("$tag: step9e OK — CellInputCollapser installed")
      // Visual padding above the first cell.
      TopPaddingInlay.install(editor)
      LOG.info("$tag: step10 OK — TopPaddingInlay installed")
      // Left inset = codeInset() so every cell's text lands at the same x.
      editor.contentComponent.border = JBUI.Borders.emptyLeft(ActiveCellFrame.codeInset())
      // Kill the editor's additional-columns add-on (extra width past the code)
      // so the right padding does not grow as the tool window resizes.
      editor.settings.additionalColumnsCount = 0
      editor.settings.isRightMarginShown = false
      LOG.info("$tag: step11 OK — left content inset = codeInset (frame↔code padding), right scroll reserve zeroed")
      editor.settings.isLineNumbersShown = true
      editor.settings.isLineNumbersAfterIcons = true
      // Per-cell line numbering in the gutter.
      editor.gutter.setLineNumberConverter(CellLineNumberConverter)
      // Gutter execution prompts.
      CellExecutionAnnotations.install(editor)
      LOG.info("$tag: step12 OK — CellLineNumberConverter + execution prompts installed")
      // Click in the trailing gap of a cell → caret moves to the END of the
      // cell's content.
      GapLineCaretRedirector(editor).install()
      LOG.info("$tag: step13 OK — GapLineCaretRedirector installed")
      // Widen the platform's code-fold click target to the notebook band.
      CellFoldingBarWidener.install(editor)
      LOG.info("$tag: step13b OK — CellFoldingBarWidener installed")
      // Per-mode keyboard handling (command mode / edit mode).
      CellModeController.installTypedSuppressorOnce()
      // This must come after the manager and the gutter setup, since mode handling works on the
      // installed cells.
      CellModeController(editor).install()
      LOG.info("$tag: step13c OK — CellModeController installed")
      // Remove any leftover EditorNotebookEndInlay instances.
      val disposedEnd = manager.endNotebookInlays
      // Each end inlay is disposed and the list is then replaced, so the manager keeps no
      // references to disposed inlays.
      disposedEnd.forEach { Disposer.dispose(it) }
      manager.endNotebookInlays = emptyList()
      LOG.info("$tag: step14 OK — disposed ${disposedEnd.size} EditorNotebookEndInlay(s)")
      // "+ CODE / + MARKDOWN" zones at cell boundaries.
      AddCellInlayController(editor).install()
      LOG.info("$tag: step15 OK — AddCellInlayController installed")
      // Inline decoration in the gap between cells.
      InterCellGapInlayController(editor).install()
      LOG.info("$tag: step16 OK — InterCellGapInlayController installed")
      // Per-cell-type tints on the body.
      CellShadeReconciler(editor).install()
      LOG.info("$tag: step16b OK — CellShadeReconciler installed")
    } catch (t: Throwable) {
      // ProcessCanceledException is rethrown because the platform requires cancellation to
      // propagate instead of being logged.
      if (t is com.intellij.openapi.progress.ProcessCanceledException) throw t
      // Steps that finished before the throw remain installed; this block does not roll them back.
      LOG.warn("$tag: FAILED — falling back to plain text: ${t.message}", t)
    }
  }

  /**
   * Sets the caret-row highlight fill (`EditorColors.CARET_ROW_COLOR`) to
   * [NotebookColors.caretRow] and reinitialises the editor settings.
   */
  private fun applyCaretRowColor(editor: EditorImpl) {
    // This writes into the editor's own colour scheme, and reinitSettings() makes the editor pick
    // up the new colour.
    editor.colorsScheme.setColor(EditorColors.CARET_ROW_COLOR, NotebookColors.caretRow)
    editor.reinitSettings()
  }

  private fun toHex(c: Color): String {
    // Alpha is dropped here. For example, Color(30, 31, 34) becomes "#1E1F22".
    return "#%02X%02X%02X".format(c.red, c.green, c.blue)
  }
}
