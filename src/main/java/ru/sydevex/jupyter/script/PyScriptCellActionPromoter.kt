/*
 * Narrows the actions competing for a shortcut to Run Cell when the context file name ends in .py,
 * ignoring case; other files get null.
 */
package ru.sydevex.jupyter.script

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

/**
 * Promotes **Run Cell** for `.py` files.
 */
class PyScriptCellActionPromoter : ActionPromoter {

    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? {
        val file = context.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
        if (!file.name.endsWith(".py", ignoreCase = true)) return null
        val am = ActionManager.getInstance()
        // If Run Cell is not among the candidates, ifEmpty turns the empty list into null.
        return actions.filter { am.getId(it) == PyCodeCells.RUN_CELL_ACTION_ID }.ifEmpty { null }
    }
}
