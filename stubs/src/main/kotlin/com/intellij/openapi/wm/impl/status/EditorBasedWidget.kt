// Stand-in for the IntelliJ Platform: a status bar widget that follows the project's selected editor.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget

abstract class EditorBasedWidget protected constructor(val project: Project) : StatusBarWidget {
    /** The status bar the widget was installed in; null before. */
    @JvmField
    protected var myStatusBar: StatusBar? = null

    override fun install(statusBar: StatusBar) {
        myStatusBar = statusBar
    }

    override fun dispose() {
        myStatusBar = null
    }
}
