// Stand-in for the IntelliJ Platform: a list cell renderer from a function giving each item's text.
package com.intellij.ui.dsl.listCellRenderer

import com.intellij.ui.SimpleListCellRenderer
import javax.swing.ListCellRenderer

fun <T> textListCellRenderer(textGetter: (T?) -> String?): ListCellRenderer<T?> =
    SimpleListCellRenderer.create<T?>("") { textGetter(it).orEmpty() }
