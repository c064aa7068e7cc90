// Stand-in for the Python plug-in: the Python language.
package com.jetbrains.python

import com.intellij.lang.Language

class PythonLanguage private constructor() : Language("Python") {
    override fun isCaseSensitive(): Boolean = true

    companion object {
        @JvmField
        val INSTANCE: PythonLanguage = PythonLanguage()
    }
}
