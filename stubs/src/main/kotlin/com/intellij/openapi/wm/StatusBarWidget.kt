// Stand-in for the IntelliJ Platform: a widget in a project's status bar.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.util.Consumer
import java.awt.event.MouseEvent

interface StatusBarWidget : Disposable {
    fun ID(): String

    fun getPresentation(): WidgetPresentation?

    /** Called once the widget is placed in [statusBar]. */
    fun install(statusBar: StatusBar) {}

    override fun dispose() {}

    interface WidgetPresentation {
        fun getTooltipText(): String?

        fun getClickConsumer(): Consumer<MouseEvent>? = null
    }

    /** A widget shown as a line of text. */
    interface TextPresentation : WidgetPresentation {
        fun getText(): String

        fun getAlignment(): Float
    }
}
