// Stand-in for the IntelliJ Platform: the update check; the stand-in host installs nothing, so it prints what it would check.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.project.Project

object UpdateChecker {
    @JvmStatic
    fun updateAndShowResult(project: Project?, settings: UpdateSettings) {
        if (!settings.isCheckNeeded) return
        println("update check: channel ${System.getProperty("idea.updates.url")}, plugins ${settings.isPluginsCheckNeeded}, ignored builds ${settings.ignoredBuildNumbers}")
    }
}
