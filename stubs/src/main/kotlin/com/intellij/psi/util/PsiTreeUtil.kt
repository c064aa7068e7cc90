// Stand-in for the IntelliJ Platform: searches in PSI trees.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
    /** The first descendant of [element] (depth first) that is a [aClass]. */
    @JvmStatic
    fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>): T? {
        for (child in element?.children ?: return null) {
            if (aClass.isInstance(child)) return aClass.cast(child)
            findChildOfType(child, aClass)?.let { return it }
        }
        return null
    }
}
