// Stand-in for the IntelliJ Platform: a toolbar with one button per action of its group (updated before it runs).
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class ActionToolbarImpl(private val place: String, private val group: ActionGroup, horizontal: Boolean) : JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)), ActionToolbar {
    private var target: JComponent? = null

    init {
        isOpaque = false
        if (!horizontal) layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
        // Buttons are built once from template presentations, without update: invisible actions
        // still show, separators are dropped and CustomComponentAction is ignored, unlike the
        // platform toolbar.
        for (action in group.getChildren(event(null))) {
            if (action is Separator) continue
            val presentation = action.templatePresentation
            add(JButton(presentation.text, presentation.icon).apply {
                toolTipText = presentation.description ?: presentation.text
                addActionListener { perform(action) }
            })
        }
    }

    override fun getComponent(): JComponent = this

    override fun setTargetComponent(component: JComponent) {
        target = component
    }

    override fun getTargetComponent(): JComponent? = target

    private fun event(action: AnAction?): AnActionEvent =
        AnActionEvent(UiDataProvider.dataContextOf(target ?: this), (action?.templatePresentation ?: group.templatePresentation).clone(), place, null)

    /** update() first; the action runs only if it stays enabled and visible. */
    fun perform(action: AnAction) {
        val e = event(action)
        action.update(e)
        if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
    }
}
