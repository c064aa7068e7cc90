// Stand-in for the IntelliJ Platform: where a navigation goes.
package com.intellij.platform.backend.navigation

interface NavigationRequest
