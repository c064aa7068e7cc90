// Stand-in for the IntelliJ Platform: makes a status bar widget for the projects it is available in
// (statusBarWidgetFactory extension).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBarWidgetFactory {
    fun getId(): String

    fun getDisplayName(): String

    fun isAvailable(project: Project): Boolean = true

    fun createWidget(project: Project): StatusBarWidget

    fun disposeWidget(widget: StatusBarWidget)

    fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
