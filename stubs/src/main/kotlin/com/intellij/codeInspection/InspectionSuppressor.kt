// Stand-in for the IntelliJ Platform: what hides an inspection's warnings on some elements (plugin.xml
// lang.inspectionSuppressor), and the fixes that would suppress one.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement

interface InspectionSuppressor {
    fun isSuppressedFor(element: PsiElement, toolId: String): Boolean

    fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix>
}

interface SuppressQuickFix {
    companion object {
        @JvmField
        val EMPTY_ARRAY: Array<SuppressQuickFix> = emptyArray()
    }
}
