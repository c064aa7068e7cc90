// Stand-in for the IntelliJ Platform: the Project view's display options.
package com.intellij.ide.projectView

/**
 * Declares no options, unlike the platform's interface (isShowMembers and the rest).
 */
interface ViewSettings {
    companion object {
        @JvmField
        val DEFAULT: ViewSettings = object : ViewSettings {}
    }
}
