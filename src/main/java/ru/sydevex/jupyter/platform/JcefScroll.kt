package ru.sydevex.jupyter.platform

import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import javax.swing.JComponent
import javax.swing.JScrollPane

/**
 * Makes scrolling over a JCEF browser scroll the enclosing notebook editor instead.
 *
 * The wheel listener is attached to the browser component and all its descendants, and re-attached
 * as containers gain children, forwarding to the notebook editor's own scroll pane.
 */
object JcefScroll {

    /** Marks the container listeners added by [attachDeep], so each container gets only one. */
    private interface ForwarderTag

    /**
     * One listener instance is shared by the whole subtree, so the identity check in attachDeep
     * can recognise it.
     */
    fun forwardWheelToEditor(jcefRoot: Component, anchor: JComponent) {
        val forward = MouseWheelListener { e ->
            val scrollPane = (anchor.let {
                // The scroll pane is looked up on every event rather than once. This works even if
                // the anchor joins the hierarchy after attachment. With no scroll pane, the event
                // is dropped.
                javax.swing.SwingUtilities.getAncestorOfClass(JScrollPane::class.java, it)
            } as? JScrollPane) ?: return@MouseWheelListener
            // The event may come from a nested browser child, so the point is converted from that
            // child's coordinates into the scroll pane's.
            val p = javax.swing.SwingUtilities.convertPoint(e.component, e.point, scrollPane)
            // Both wheelRotation and preciseWheelRotation are copied, so fractional trackpad
            // deltas survive the forwarding.
            scrollPane.dispatchEvent(
                MouseWheelEvent(
                    scrollPane,
                    e.id,
                    e.`when`,
                    e.modifiersEx,
                    p.x,
                    p.y,
                    0,
                    0,
                    e.clickCount,
                    e.isPopupTrigger,
                    e.scrollType,
                    e.scrollAmount,
                    e.wheelRotation,
                    e.preciseWheelRotation,
                ),
            )
        }
        attachDeep(jcefRoot, forward)
    }

    /**
     * Register [listener] on [c], its current descendants, and — via the tagged container listener —
     * on any descendant added later.
     */
    private fun attachDeep(c: Component, listener: MouseWheelListener) {
        // Idempotent: guard against adding the same listener twice (duplicates would double-forward the wheel).
        if (c.mouseWheelListeners.none { it === listener }) c.addMouseWheelListener(listener)
        if (c is Container) {
            c.components.forEach { attachDeep(it, listener) }
            // Each container gets only one tagged listener, and it keeps the listener from the
            // first attachment.
            if (c.containerListeners.none { it is ForwarderTag }) {
                c.addContainerListener(object : ContainerAdapter(), ForwarderTag {
                    override fun componentAdded(e: ContainerEvent) = attachDeep(e.child, listener)
                })
            }
        }
    }
}
