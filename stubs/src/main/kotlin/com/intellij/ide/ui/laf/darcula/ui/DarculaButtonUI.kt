// Stand-in for the IntelliJ Platform: the button look, of which only the "default button" client property is used.
package com.intellij.ide.ui.laf.darcula.ui

import com.intellij.openapi.util.Key

object DarculaButtonUI {
    @JvmField
    val DEFAULT_STYLE_KEY: Key<Boolean> = Key.create("JButton.isDefault")
}
