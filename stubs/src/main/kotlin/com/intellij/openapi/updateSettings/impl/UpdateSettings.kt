// Stand-in for the IntelliJ Platform: the update-check settings of this session.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.components.BaseState

class UpdateOptions : BaseState() {
    var isCheckNeeded: Boolean = true
    var isPluginsCheckNeeded: Boolean = true
    val ignoredBuildNumbers: MutableList<String> by list()
}

class UpdateSettings {
    val state: UpdateOptions = UpdateOptions()

    val ignoredBuildNumbers: MutableList<String>
        get() = state.ignoredBuildNumbers

    var isCheckNeeded: Boolean
        get() = state.isCheckNeeded
        set(value) { state.isCheckNeeded = value }

    var isPluginsCheckNeeded: Boolean
        get() = state.isPluginsCheckNeeded
        set(value) { state.isPluginsCheckNeeded = value }

    companion object {
        /**
         * Held only in memory, unlike the platform service, which saves this state with the IDE
         * settings.
         */
        private val instance = UpdateSettings()

        @JvmStatic
        fun getInstance(): UpdateSettings = instance
    }
}
