// Stand-in for the IntelliJ Platform: thrown by an extension's constructor to leave itself out.
package com.intellij.openapi.extensions

class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
    companion object {
        @JvmField
        val INSTANCE = ExtensionNotApplicableException()

        @JvmStatic
        fun create(): ExtensionNotApplicableException = INSTANCE
    }
}
