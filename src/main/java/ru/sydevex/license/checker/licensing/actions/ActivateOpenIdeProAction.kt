/*
 * Adds a toolbar action that opens the upgrade-to-PRO dialog, drawn as a rounded, self-painted
 * button rather than a standard action button. The platform calls update on a background thread to
 * set visibility from the current product, then pushes that state into the button through
 * updateCustomComponent. A click on the button is routed back through the platform's action
 * machinery, so actionPerformed runs as if the action were invoked normally. The button's text is
 * read from the presentation captured when the component was created.
 */
package ru.sydevex.license.checker.licensing.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.UIManager
import ru.sydevex.license.checker.licensing.free.UpgradeSource
import ru.sydevex.license.checker.licensing.free.showUpgradeToProDialog
import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * Главное действие на тулбаре: открывает диалог апгрейда до OpenIde PRO.
 * Рисуется отдельной кнопкой через CustomComponentAction
 * (см. createCustomComponent ниже), отображающей текст текущего
 * presentation; видимость по `product.showsProUpsell` управляет
 * и видимостью самой кнопки.
 */
class ActivateOpenIdeProAction : AnAction(), CustomComponentAction {
    /**
     * Update only reads product flags, so it can run off the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        super.update(e)
        e.presentation.isEnabledAndVisible = OpenIdeProduct.current.showsProUpsell
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        showUpgradeToProDialog(project, UpgradeSource.TOOLBAR)
    }

    /**
     * The place is stored in the button because mouseClicked needs it to invoke the action.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        return TrialButton(this, presentation, place)
    }

    override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
        (component as? TrialButton)?.syncPresentation(presentation)
    }
}

/**
 * Эмулирует кнопку
 */
private class TrialButton(
    private val action: AnAction,
    private val presentation: Presentation,
    private val place: String,
) : JComponent() {
    /**
     * Mouse state used only to pick the fill colour; exiting clears pressed as well, so a drag out
     * of the button does not leave it darkened.
     */
    private var hovered = false
    private var pressed = false

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                hovered = true
                repaint()
            }

            override fun mouseExited(e: MouseEvent) {
                hovered = false
                pressed = false
                repaint()
            }

            override fun mousePressed(e: MouseEvent) {
                pressed = true
                repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                pressed = false
                repaint()
            }

            // Clicks are dropped while disabled, because a plain JComponent still delivers mouse
            // events in that state.
            override fun mouseClicked(e: MouseEvent) {
                if (!isEnabled) return
                // The data context is taken from the button itself so that actionPerformed can
                // find the project through e.project.
                val dataContext = DataManager.getInstance().getDataContext(this@TrialButton)
                ActionUtil.invokeAction(action, dataContext, place, e, null)
            }
        })
    }

    /**
     * Copies visibility and enablement only, not the text; revalidate lets the toolbar lay the
     * button out again when it appears or disappears.
     */
    fun syncPresentation(p: Presentation) {
        isVisible = p.isVisible
        isEnabled = p.isEnabled
        revalidate()
        repaint()
    }

    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(font)
        val text = presentation.text ?: ""
        // Adds fixed padding to the text size: 24 scaled pixels across and 10 down, scaled to the
        // screen's DPI.
        val w = fm.stringWidth(text) + JBUI.scale(24)
        val h = fm.height + JBUI.scale(10)
        return Dimension(w, h)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB)

            // Falls back to a fixed light and dark blue when the theme gives no default-button
            // colour.
            val base = UIManager.getColor("Button.default.startBackground")
                ?: JBColor(0x3369D6, 0x4B88FF)
            // Disabled and pressed share the darker shade; disabled takes priority over hover.
            g2.color = when {
                !isEnabled -> base.darker()
                pressed -> base.darker()
                hovered -> base.brighter()
                else -> base
            }
            g2.fillRoundRect(0, 0, width, height, JBUI.scale(8), JBUI.scale(8))

            val text = presentation.text ?: ""
            g2.color = Color.WHITE
            g2.font = font
            val fm = g2.fontMetrics
            // Centres the text: with width 100 and text width 60 it starts at x = 20; with height
            // 30, ascent 12 and descent 4 the baseline is (30 + 12 - 4) / 2 = 19.
            val tx = (width - fm.stringWidth(text)) / 2
            val ty = (height + fm.ascent - fm.descent) / 2
            g2.drawString(text, tx, ty)
        } finally {
            g2.dispose()
        }
    }
}
