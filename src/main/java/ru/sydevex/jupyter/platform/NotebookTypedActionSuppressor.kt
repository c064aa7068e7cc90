package ru.sydevex.jupyter.platform

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.actionSystem.TypedActionHandler

/**
 * Intercepts plain typed characters in [CellModeController.Mode.COMMAND] mode so they reach
 * [NotebookCellActionBridge.handleCommandKey] instead of being inserted as literal text.
 *
 * It swaps the raw handler via `TypedAction.setupRawHandler`. Every non-command keystroke is
 * forwarded to the original handler unchanged, so normal editing is untouched. Idempotent —
 * the `installed` flag keeps the raw handler from being stacked.
 */
@Service(Service.Level.APP)
class NotebookTypedActionSuppressor : Disposable {

  private var original: TypedActionHandler? = null
  private var installed = false

  /** Idempotently wraps the raw typed-action handler. Safe to call from every notebook open. */
  @Synchronized
  fun ensureInstalled() {
    if (installed) return
    // The flag is set inside the synchronized method, so concurrent notebook opens install the
    // wrapper only once.
    installed = true
    // setupRawHandler returns the handler that was in place before, and every non-command
    // keystroke falls through to it.
    original = TypedAction.getInstance().setupRawHandler(TypedActionHandler { editor, charTyped, dataContext ->
      val controller = CellModeController.get(editor)
      // A null controller means the editor is not a notebook editor.
      if (controller != null && controller.mode == CellModeController.Mode.COMMAND) {
        // A command key — never inserted as text.
        NotebookCellActionBridge.getInstance().handleCommandKey(editor, charTyped)
      } else {
        // Edit mode, or not a notebook editor at all: pass through untouched.
        original?.execute(editor, charTyped, dataContext)
      }
    })
  }

  /**
   * Restores the original raw handler and tears down.
   */
  @Synchronized
  override fun dispose() {
    // Calling dispose before ensureInstalled, or calling it twice, does nothing.
    if (!installed) return
    installed = false
    original?.let { TypedAction.getInstance().setupRawHandler(it) }
    original = null
  }

  companion object {
    fun getInstance(): NotebookTypedActionSuppressor = service<NotebookTypedActionSuppressor>()
  }
}
