// Stand-in for the IntelliJ Platform: the contents (tabs) of tool windows.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content internal constructor(val component: JComponent, val displayName: String?, val isLockable: Boolean) : Disposable {
    private var disposer: Disposable? = null

    /** Disposed when the content is removed or its tool window goes. */
    fun setDisposer(disposer: Disposable) {
        this.disposer = disposer
    }

    override fun dispose() {
        disposer?.let { Disposer.dispose(it) }
    }
}

class ContentManager internal constructor() : Disposable {
    private val list = CopyOnWriteArrayList<Content>()

    val contents: Array<Content> get() = list.toTypedArray()

    fun addContent(content: Content) {
        list.add(content)
        Disposer.register(this, content)
    }

    override fun dispose() {
        list.clear()
    }
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName, isLockable)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}
