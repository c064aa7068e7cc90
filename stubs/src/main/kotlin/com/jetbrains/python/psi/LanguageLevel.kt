// Stand-in for the Python plug-in: Python language versions.
package com.jetbrains.python.psi

enum class LanguageLevel(val version: String) {
    PYTHON39("3.9"), PYTHON310("3.10"), PYTHON311("3.11"), PYTHON312("3.12"), PYTHON313("3.13");

    companion object {
        /** The newest version known here. */
        @JvmStatic
        fun getDefault(): LanguageLevel = entries.last()
    }
}
