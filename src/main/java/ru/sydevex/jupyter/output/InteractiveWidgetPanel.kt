package ru.sydevex.jupyter.output

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonObject

/**
 * Live, two-way-bound ipywidget panel.
 *
 * Reads the widget's live state from the comm ([WidgetCommChannel]), builds a Swing control for its
 * [WidgetModels.Kind], sends user changes back to the kernel, and reapplies the control when the
 * kernel pushes a state change. Kinds without a control show a read-only description. Interactive
 * when [comm] and [modelId] are both set; otherwise a static placeholder.
 */
class InteractiveWidgetPanel(
    private val comm: WidgetCommChannel?,
    val modelId: String?,
) : JPanel(BorderLayout()), Disposable {

    /** Re-entrancy guard: suppress outbound pushes while applying a kernel-originated change. */
    @Volatile private var applyingFromKernel = false

    @Volatile private var disposed = false

    /** Installed by the active builder; reapplies the kernel's latest state to its control. */
    private var applyState: ((JsonObject) -> Unit)? = null

    /**
     * The kernel's payload is ignored: the listener re-reads the live state on the EDT, so it
     * always applies the newest state. Held in a field so dispose() can remove this same instance.
     */
    private val kernelListener: ((JsonObject) -> Unit)? =
        if (comm != null && modelId != null) {
            { _ -> ApplicationManager.getApplication().invokeLater { if (!disposed) refreshFromKernel() } }
        } else null

    init {
        isOpaque = false
        border = JBUI.Borders.empty(2, 8)
        // Rendered before the listener is registered, so the first build never races a kernel
        // update.
        renderFromState()
        if (comm != null && modelId != null && kernelListener != null) comm.addUpdateListener(modelId, kernelListener)
    }

    private fun liveState(): JsonObject? =
        if (modelId != null) comm?.modelState(modelId) else null

    /** A kernel `state` arrived: reapply it to the live control, or rebuild from scratch. */
    private fun refreshFromKernel() {
        val st = liveState() ?: return
        val apply = applyState
        // With no control installed (placeholder or read-only description), a kernel update
        // triggers a full rebuild, so a placeholder becomes interactive once state arrives.
        if (apply != null) apply(st) else renderFromState()
    }

    /** Run [block] with the re-entrancy guard raised, so pushes it triggers are suppressed. */
    private inline fun withKernelApply(block: () -> Unit) {
        applyingFromKernel = true
        try {
            block()
        } finally {
            applyingFromKernel = false
        }
    }

    /** Forward a user change to the kernel — a no-op while applying a kernel-originated one. */
    private fun pushUpdate(patch: JsonObject) {
        if (applyingFromKernel || disposed || modelId == null) return
        comm?.sendUpdate(modelId, patch)
    }

    // ---- Rendering -----------------------------------------------------------------------------

    private fun renderFromState() {
        removeAll()
        // Cleared so that a rebuild ending in a placeholder or description makes the next kernel
        // update rebuild again.
        applyState = null
        val st = liveState()
        if (st == null) {
            add(JBLabel("🎛 ipywidget — run the cell with a running kernel for an interactive view")
                .apply { foreground = JBColor.GRAY }, BorderLayout.CENTER)
        } else {
            when (WidgetModels.kind(st)) {
                WidgetModels.Kind.INT_SLIDER -> buildIntSlider(st)
                WidgetModels.Kind.FLOAT_SLIDER -> buildFloatSlider(st)
                WidgetModels.Kind.BOOL -> buildBool(st)
                WidgetModels.Kind.BUTTON -> buildButton(st)
                WidgetModels.Kind.TEXT -> buildText(st)
                WidgetModels.Kind.DROPDOWN -> buildDropdown(st)
                WidgetModels.Kind.OTHER -> add(JBLabel("🎛 " + WidgetView.describe(st)), BorderLayout.CENTER)
            }
        }
        revalidate()
        repaint()
    }

    /** Prepend an optional description label, then lay [control] in the centre. */
    private fun labeled(state: JsonObject, control: JComponent) {
        WidgetModels.description(state)?.let { add(JBLabel(it).apply { border = JBUI.Borders.emptyRight(8) }, BorderLayout.WEST) }
        add(control, BorderLayout.CENTER)
    }

    private fun buildIntSlider(st: JsonObject) {
        val min = WidgetModels.intField(st, "min", 0)
        val max = WidgetModels.intField(st, "max", 100)
        // JSlider rejects a value outside min..max, so a missing value falls back to min and an
        // out-of-range one is clamped.
        val value = (WidgetModels.intValue(st) ?: min).coerceIn(min, max)
        val slider = JSlider(min, max, value).apply { isOpaque = false }
        val readout = JBLabel(value.toString()).apply { border = JBUI.Borders.emptyLeft(8) }
        slider.addChangeListener {
            readout.text = slider.value.toString()
            // Send only once the drag settles, not on every intermediate tick.
            if (!applyingFromKernel && !slider.valueIsAdjusting) pushUpdate(WidgetModels.intState(slider.value))
        }
        applyState = { s -> WidgetModels.intValue(s)?.let { v ->
            val clamped = v.coerceIn(slider.minimum, slider.maximum)
            // Setting only on a real change avoids a redundant change event, and the guard stops
            // the listener echoing the kernel's own value back.
            if (slider.value != clamped) withKernelApply { slider.value = clamped }
        } }
        val row = JPanel(BorderLayout()).apply { isOpaque = false }
        row.add(slider, BorderLayout.CENTER)
        row.add(readout, BorderLayout.EAST)
        labeled(st, row)
    }

    private fun buildFloatSlider(st: JsonObject) {
        val min = WidgetModels.doubleField(st, "min", 0.0)
        val max = WidgetModels.doubleField(st, "max", 100.0)
        // A zero or negative step from the kernel is replaced by 0.1.
        val step = WidgetModels.doubleField(st, "step", 0.1).let { if (it > 0) it else 0.1 }
        // SpinnerNumberModel rejects a value outside min..max, so a missing value falls back to
        // min and an out-of-range one is clamped (e.g. 150.0 with max 100.0 becomes 100.0).
        val value = (WidgetModels.doubleValue(st) ?: min).coerceIn(min, max)
        val spinner = JSpinner(SpinnerNumberModel(value, min, max, step))
        // Unlike the slider there is no settle check: every arrow click or committed edit is sent.
        spinner.addChangeListener { if (!applyingFromKernel) pushUpdate(WidgetModels.doubleState((spinner.value as Number).toDouble())) }
        applyState = { s -> WidgetModels.doubleValue(s)?.let { v ->
            val clamped = v.coerceIn(min, max)
            if ((spinner.value as Number).toDouble() != clamped) withKernelApply { spinner.value = clamped }
        } }
        labeled(st, spinner)
    }

    private fun buildBool(st: JsonObject) {
        val box = JCheckBox(WidgetModels.description(st) ?: "", WidgetModels.boolValue(st) ?: false).apply { isOpaque = false }
        // An action event comes from user clicks; the kernel path sets the state via
        // withKernelApply.
        box.addActionListener { if (!applyingFromKernel) pushUpdate(WidgetModels.boolState(box.isSelected)) }
        applyState = { s -> WidgetModels.boolValue(s)?.let {
            if (box.isSelected != it) withKernelApply { box.isSelected = it }
        } }
        add(box, BorderLayout.CENTER)
    }

    private fun buildButton(st: JsonObject) {
        val button = JButton(WidgetModels.buttonLabel(st))
        // A click is an event, not a data update: the kernel decides how to react.
        button.addActionListener { if (!disposed && modelId != null) comm?.sendCustom(modelId, WidgetModels.clickEvent) }
        // Kernel updates only relabel the button; a blank description keeps the current text.
        applyState = { s -> WidgetModels.description(s)?.let { if (it.isNotBlank()) button.text = it } }
        add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }.also { it.add(button) }, BorderLayout.CENTER)
    }

    private fun buildText(st: JsonObject) {
        val field = JBTextField(WidgetModels.stringValue(st) ?: "", 24)
        // Runs on Enter and on focus loss, so leaving the field resends the text even when it is
        // unchanged.
        val commit = {
            if (!applyingFromKernel) pushUpdate(WidgetModels.stringState(field.text))
            Unit
        }
        field.addActionListener { _ -> commit() }
        field.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent?) { commit() }
        })
        applyState = { s -> WidgetModels.stringValue(s)?.let {
            if (field.text != it) withKernelApply { field.text = it }
        } }
        labeled(st, field)
    }

    private fun buildDropdown(st: JsonObject) {
        val opts = WidgetModels.options(st)
        val combo = ComboBox(opts.toTypedArray())
        // Set before the listener is attached, so the initial selection is never pushed. An index
        // outside the options keeps the combo's default selection.
        WidgetModels.index(st).takeIf { it in opts.indices }?.let { combo.selectedIndex = it }
        // JComboBox also fires actions on programmatic selection, so this guard and
        // withKernelApply keep kernel updates from being echoed.
        combo.addActionListener { if (!applyingFromKernel) pushUpdate(WidgetModels.indexState(combo.selectedIndex)) }
        applyState = { s ->
            val i = WidgetModels.index(s)
            if (i in 0 until combo.itemCount && combo.selectedIndex != i) withKernelApply { combo.selectedIndex = i }
        }
        labeled(st, combo)
    }

    // ---- Test seam -----------------------------------------------------------------------------

    /** The control's current value as Swing holds it (slider int / spinner double / bool / string /
     *  dropdown index), or null when there is no control. */
    fun controlValueForTest(): Any? {
        val c = currentControl() ?: return null
        return when (c) {
            is JSlider -> c.value
            is JSpinner -> (c.value as Number).toDouble()
            is JCheckBox -> c.isSelected
            is JBTextField -> c.text
            is ComboBox<*> -> c.selectedIndex
            else -> null
        }
    }

    private fun currentControl(): JComponent? {
        // Breadth-first, so the shallowest control wins; description labels are not matched.
        val queue = ArrayDeque(components.filterIsInstance<JComponent>())
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            if (cur is JSlider || cur is JSpinner || cur is JCheckBox || cur is JBTextField || cur is ComboBox<*>) return cur
            queue.addAll(cur.components.filterIsInstance<JComponent>())
        }
        return null
    }

    // ---- Lifecycle -----------------------------------------------------------------------------

    override fun dispose() {
        disposed = true
        // Removes the same listener instance added in init; later queued refreshes are skipped by
        // the disposed flag.
        if (comm != null && modelId != null && kernelListener != null) comm.removeUpdateListener(modelId, kernelListener)
    }

    companion object {
        /** Build a panel for [modelId] on [editor], interactive when the editor has a live widget comm. */
        fun create(editor: EditorImpl, modelId: String?): InteractiveWidgetPanel =
            InteractiveWidgetPanel(WidgetCommProvider.instance.channelFor(editor), modelId)
    }
}
