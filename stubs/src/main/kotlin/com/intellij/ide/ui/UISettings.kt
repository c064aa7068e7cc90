// Stand-in for the IntelliJ Platform: the appearance settings; the stand-in host keeps the defaults.
package com.intellij.ide.ui

class UISettings {
    var compactMode: Boolean = false

    companion object {
        /**
         * Kept in memory only and never persisted, unlike the platform's settings.
         */
        private val instance = UISettings()

        @JvmStatic
        fun getInstance(): UISettings = instance
    }
}
