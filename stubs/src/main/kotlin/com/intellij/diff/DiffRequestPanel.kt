// Stand-in for the IntelliJ Platform: a diff embedded in a dialog, showing the request it was last given.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import javax.swing.JComponent

interface DiffRequestPanel {
    fun setRequest(request: DiffRequest?)

    val component: JComponent

    val preferredFocusedComponent: JComponent?
}
