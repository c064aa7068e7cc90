// Stand-in for the IntelliJ Platform: takes over navigations it can serve (plugin.xml navigationHandler); the
// options they are asked with.
package com.intellij.platform.ide.navigation

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.backend.navigation.NavigationRequest

interface NavigationHandler {
    /** True when this handler served the navigation, so no other one does. */
    fun navigate(request: NavigationRequest, options: NavigationOptions, dataContext: DataContext): Boolean

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<NavigationHandler> = ExtensionPointName("com.intellij.navigationHandler")
    }
}

sealed interface NavigationOptions {
    class Impl(val requestFocus: Boolean) : NavigationOptions
}
