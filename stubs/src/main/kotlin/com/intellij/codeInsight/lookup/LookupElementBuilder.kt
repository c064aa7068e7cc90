// Stand-in for the IntelliJ Platform: completion items.
package com.intellij.codeInsight.lookup

import javax.swing.Icon

abstract class LookupElement {
    abstract val lookupString: String
}

class LookupElementBuilder private constructor(
    override val lookupString: String,
    val icon: Icon?,
    val typeText: String?,
    val isTypeGrayed: Boolean,
) : LookupElement() {
    fun withIcon(icon: Icon?): LookupElementBuilder = LookupElementBuilder(lookupString, icon, typeText, isTypeGrayed)

    fun withTypeText(typeText: String?, grayed: Boolean): LookupElementBuilder = LookupElementBuilder(lookupString, icon, typeText, grayed)

    override fun toString(): String = lookupString + (typeText?.let { "  ($it)" } ?: "")

    companion object {
        @JvmStatic
        fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null, null, false)
    }
}
