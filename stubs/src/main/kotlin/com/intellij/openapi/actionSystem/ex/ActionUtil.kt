// Stand-in for the IntelliJ Platform: action presentation keys and invoking an action.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Key
import java.awt.event.InputEvent

object ActionUtil {
    /** Set on a group's presentation: its button shows no drop-down arrow. */
    @JvmField
    val HIDE_DROPDOWN_ICON: Key<Boolean> = Key.create("HIDE_DROPDOWN_ICON")

    /** Set on an action's presentation: its toolbar button shows the text as well as the icon. */
    @JvmField
    val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")

    /** Updates [action] in [dataContext] and performs it when it is enabled; then runs [onDone]. */
    @JvmStatic
    fun invokeAction(action: AnAction, dataContext: DataContext, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
        val event = AnActionEvent.createFromAnAction(action, inputEvent, place, dataContext)
        action.update(event)
        if (event.presentation.isEnabled) action.actionPerformed(event)
        onDone?.run()
    }
}
