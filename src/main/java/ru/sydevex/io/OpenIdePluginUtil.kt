/*
 * Application service contract that maps a Throwable to a non-bundled plugin id, or to null.
 */
package ru.sydevex.io

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId

interface OpenIdePluginUtil {
    fun findNonBundledPluginId(t: Throwable): PluginId?

    companion object {
        fun getInstance(): OpenIdePluginUtil = ApplicationManager.getApplication().getService(OpenIdePluginUtil::class.java)
    }
}
