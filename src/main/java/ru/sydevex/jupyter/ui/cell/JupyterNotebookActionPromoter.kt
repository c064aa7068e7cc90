package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import ru.sydevex.jupyter.ui.NotebookEditorWithToolbar

/**
 * In a notebook editor, promotes the notebook run/add-cell actions over other
 * actions competing for the same shortcut. Returns null when nothing is promoted.
 */
class JupyterNotebookActionPromoter : ActionPromoter {
    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? {
        // Outside notebook editors, returning null leaves the platform's own shortcut resolution
        // untouched.
        if (context.getData(PlatformCoreDataKeys.FILE_EDITOR) !is NotebookEditorWithToolbar) return null

        val actionManager = ActionManager.getInstance()
        // Only the listed actions survive, in their incoming order. Other actions sharing the
        // shortcut are left out of the promoted list.
        val promoted = actions.filter { actionManager.getId(it) in PROMOTED_ACTION_IDS }
        // An empty result becomes null, meaning no promotion when none of the notebook actions
        // compete.
        return promoted.ifEmpty { null }
    }

    private companion object {
        val PROMOTED_ACTION_IDS = setOf(
            "openide.jupyter.runCell",
            "openide.jupyter.runCellSelectBelow",
            "openide.jupyter.addCellAbove",
            "openide.jupyter.addCellBelow",
        )
    }
}
