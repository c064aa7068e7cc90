// Stand-in for the IntelliJ Platform: the Kotlin UI DSL, building a plain Swing panel row by row.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.BrowserLink
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.openapi.ui.ComboBox
import java.util.Vector
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.BorderFactory
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

fun panel(init: Panel.() -> Unit): DialogPanel {
    val root = DialogPanel(GridBagLayout())
    Panel(root, root).init()
    return root
}

/** Rows stacked in [container]; [root] collects the validations of every cell below it. */
open class Panel internal constructor(internal val container: JPanel, internal val root: DialogPanel) {
    internal var buttonGroup: ButtonGroup? = null
    internal open fun added(row: Row) {}

    fun row(label: String? = null, init: Row.() -> Unit): Row {
        // Each row lays out its cells in a grid of its own, so cells are not lined up in columns
        // across rows as they are in the platform's panel, whose rows share one grid.
        val row = Row(this)
        if (label != null) row.cell(JLabel(label))
        row.init()
        container.add(row.view, GridBagConstraints().apply {
            gridx = 0; gridy = container.componentCount; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; anchor = GridBagConstraints.WEST
        })
        added(row)
        return row
    }

    /**
     * The indent argument is ignored here, while the platform indents the group's content when it
     * is true.
     */
    fun group(title: String, indent: Boolean = true, init: Panel.() -> Unit): Row = row {
        cell(JPanel(GridBagLayout()).also {
            it.border = BorderFactory.createTitledBorder(title)
            Panel(it, root).init()
        }).align(AlignX.FILL)
    }

    /** The rows made by [init] are added here and can be shown or hidden together. */
    fun rowsRange(init: Panel.() -> Unit): RowsRange {
        val range = RowsRange(this)
        range.init()
        return range
    }

    /** Radio buttons made by [init] are exclusive. */
    fun buttonsGroup(init: Panel.() -> Unit): ButtonsGroup {
        val group = ButtonsGroup(this, ButtonGroup())
        group.init()
        return group
    }
}

class RowsRange internal constructor(private val parent: Panel) : Panel(parent.container, parent.root) {
    private val rows = ArrayList<Row>()

    init {
        buttonGroup = parent.buttonGroup
    }

    override fun added(row: Row) {
        rows.add(row)
        parent.added(row)
    }

    fun visibleIf(predicate: ObservableProperty<Boolean>): RowsRange {
        rows.forEach { it.visible(predicate.get()) }
        predicate.afterChange(null) { visible -> rows.forEach { it.visible(visible) } }
        return this
    }
}

class ButtonsGroup internal constructor(private val parent: Panel, group: ButtonGroup) : Panel(parent.container, parent.root) {
    init {
        buttonGroup = group
    }

    override fun added(row: Row) = parent.added(row)
}

class Row internal constructor(private val parent: Panel) {
    internal val view = JPanel(GridBagLayout())
    private val cells = ArrayList<Cell<*>>()

    fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this).also {
        cells.add(it)
        view.add(it.view, it.constraints.apply { gridx = cells.size - 1 })
    }

    internal fun relayout(cell: Cell<*>) = (view.layout as GridBagLayout).setConstraints(cell.view, cell.constraints)

    internal val root: DialogPanel get() = parent.root

    fun label(text: String): Cell<JLabel> = cell(JLabel(text))

    fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

    /** Text that may hold HTML, shown as it is laid out. */
    fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply {
        isEditable = false
        isOpaque = false
    })

    fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

    fun browserLink(text: String, url: String): Cell<BrowserLink> = cell(BrowserLink(text, url))

    fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener { action(it) } })

    fun radioButton(text: String): Cell<JBRadioButton> = cell(JBRadioButton(text).also { parent.buttonGroup?.add(it) })

    fun textField(): Cell<JBTextField> = cell(JBTextField())

    fun textFieldWithBrowseButton(fileChooserDescriptor: FileChooserDescriptor, project: Project? = null): Cell<TextFieldWithBrowseButton> =
        cell(TextFieldWithBrowseButton().apply { addBrowseFolderListener(project, fileChooserDescriptor) })

    /** A nested panel in this row. */
    fun panel(init: Panel.() -> Unit): Panel {
        val nested = JPanel(GridBagLayout())
        return Panel(nested, root).also {
            it.init()
            cell(nested)
        }
    }

    /**
     * The layout argument is ignored and the row is returned unchanged, whereas the platform uses
     * it to decide how the row's cells fit the panel's grid.
     */
    fun layout(rowLayout: RowLayout): Row = this

    /** A grey comment (HTML allowed) as the row's cell. */
    fun comment(text: String): Cell<JEditorPane> = text(text).applyToComponent { foreground = java.awt.Color.GRAY }

    /** A grey comment under the row. */
    fun rowComment(comment: String): Row {
        view.add(JLabel(comment).apply { foreground = java.awt.Color.GRAY }, GridBagConstraints().apply {
            gridx = 0; gridy = 1; gridwidth = GridBagConstraints.REMAINDER; anchor = GridBagConstraints.WEST
        })
        return this
    }

    /** Shown while [predicate] holds, following it as it changes. */
    fun visibleIf(predicate: ComponentPredicate): Row {
        visible(predicate())
        predicate.addListener { visible(it) }
        return this
    }

    fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

    /** A text field for whole numbers; on apply a number outside [range] is an error. */
    fun intTextField(range: IntRange? = null): Cell<JBTextField> = textField().validationOnApply {
        val value = it.text.trim().toIntOrNull()
        when {
            value == null -> error("Please enter a number")
            range != null && value !in range -> error("Please enter a number from ${range.first} to ${range.last}")
            else -> null
        }
    }

    fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
        cell(ComboBox(DefaultComboBoxModel(Vector(items))).apply { if (renderer != null) this.renderer = renderer })

    /** One toggle button per item, [renderer] giving each its text. */
    fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T> =
        SegmentedButton(items, renderer).also { cell(it.component) }

    /** Shows or hides the row and each of its components. */
    fun visible(isVisible: Boolean): Row {
        view.isVisible = isVisible
        cells.forEach { it.visible(isVisible) }
        return this
    }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val row: Row) {
    internal val view = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(component, BorderLayout.CENTER)
    }
    internal val constraints = GridBagConstraints().apply { anchor = GridBagConstraints.WEST; gridy = 0 }

    fun align(align: AlignX): Cell<T> {
        when (align) {
            AlignX.FILL -> constraints.fill = GridBagConstraints.HORIZONTAL
            AlignX.RIGHT -> { constraints.anchor = GridBagConstraints.EAST; constraints.weightx = 1.0 }
            AlignX.CENTER -> constraints.anchor = GridBagConstraints.CENTER
            AlignX.LEFT -> constraints.anchor = GridBagConstraints.WEST
        }
        row.relayout(this)
        return this
    }

    fun resizableColumn(): Cell<T> {
        constraints.weightx = 1.0
        row.relayout(this)
        return this
    }

    /** A small grey comment under the component. */
    fun comment(text: String): Cell<T> {
        view.add(JLabel(text).apply { foreground = java.awt.Color.GRAY }, BorderLayout.SOUTH)
        return this
    }

    fun applyToComponent(task: T.() -> Unit): Cell<T> {
        component.task()
        return this
    }

    fun visible(isVisible: Boolean): Cell<T> {
        view.isVisible = isVisible
        component.isVisible = isVisible
        return this
    }

    /** On apply, [message] is the error when [condition] holds for the component. */
    fun errorOnApply(message: String, condition: (T) -> Boolean): Cell<T> =
        validationOnApply { if (condition(it)) error(message) else null }

    fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> {
        row.root.validationsOnApply.getOrPut(component) { ArrayList() }.add { ValidationInfoBuilder(component).callback(component) }
        return this
    }
}

/** Keeps the text and [property] equal both ways. */
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
    bindText(component, property)
    return this
}

@JvmName("bindBrowseText")
fun Cell<TextFieldWithBrowseButton>.bindText(property: ObservableMutableProperty<String>): Cell<TextFieldWithBrowseButton> {
    bindText(component.textField, property)
    return this
}

private fun bindText(field: JTextComponent, property: ObservableMutableProperty<String>) {
    field.text = property.get()
    field.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changed()
        override fun removeUpdate(e: DocumentEvent) = changed()
        override fun changedUpdate(e: DocumentEvent) = changed()
        private fun changed() {
            if (property.get() != field.text) property.set(field.text)
        }
    })
    property.afterChange(null) { if (field.text != it) field.text = it }
}

/** How wide a text field (or the text field of a component) is, in characters. */
fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> {
    when (val c = component) {
        is JTextField -> c.columns = columns
        is TextFieldWithBrowseButton -> c.textField.columns = columns
    }
    return this
}

/** Registers a getter/setter binding with the panel: shown on reset, written on apply. */
private fun <T : JComponent> Cell<T>.bind(read: () -> Boolean, apply: () -> Unit, reset: () -> Unit): Cell<T> {
    reset()
    row.root.bindings.add(DialogPanel.Binding({ !read() }, apply, reset))
    return this
}

fun <T : JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
    bind({ component.text.trim().toIntOrNull() == getter() }, { component.text.trim().toIntOrNull()?.let(setter) }, { component.text = getter().toString() })

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
    bind({ component.isSelected == getter() }, { setter(component.isSelected) }, { component.isSelected = getter() })

/** Keeps the selection and [property] equal both ways. */
fun <T : JToggleButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> {
    component.isSelected = property.get()
    component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
    property.afterChange(null) { if (component.isSelected != it) component.isSelected = it }
    return this
}

@Suppress("UNCHECKED_CAST")
fun <T, C : JComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
    bind({ component.selectedItem == getter() }, { setter(component.selectedItem as T?) }, { component.selectedItem = getter() })

/** Toggle buttons of which one is selected at a time. */
class SegmentedButton<T> internal constructor(items: Collection<T>, renderer: ItemPresentation.(T) -> Unit) {
    class ItemPresentation {
        var text: String? = null
    }

    private val buttons: Map<T, JToggleButton> = items.associateWith { JToggleButton(ItemPresentation().apply { renderer(it) }.text ?: it.toString()) }
    internal val component = JPanel().apply {
        val group = ButtonGroup()
        buttons.values.forEach { group.add(it); add(it) }
    }

    /** Keeps the selected button and [property] equal both ways. */
    fun bind(property: ObservableMutableProperty<T>): SegmentedButton<T> {
        buttons[property.get()]?.isSelected = true
        buttons.forEach { (item, button) -> button.addItemListener { if (button.isSelected && property.get() != item) property.set(item) } }
        property.afterChange(null) { buttons[it]?.isSelected = true }
        return this
    }
}
