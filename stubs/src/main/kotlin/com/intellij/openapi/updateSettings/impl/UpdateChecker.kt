// Stand-in for the IntelliJ Platform: the update check; the stand-in host installs nothing, so it prints what it would check.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions

object UpdateChecker {
    @JvmStatic
    fun updateAndShowResult(project: Project?, settings: UpdateSettings) {
        if (!settings.isCheckNeeded) return
        HostQuestions.out.println("update check: channel ${System.getProperty("idea.updates.url")}, plugins ${settings.isPluginsCheckNeeded}, ignored builds ${settings.ignoredBuildNumbers}")
    }
}
