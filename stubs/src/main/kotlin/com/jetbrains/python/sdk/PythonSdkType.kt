// Stand-in for the Python plug-in: the Python SDK type.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.SdkType
import java.io.File

class PythonSdkType private constructor() : SdkType("Python SDK") {
    /** "Python (venv)" for a virtualenv's interpreter, else "Python (<executable>)". */
    override fun suggestSdkName(currentSdkName: String?, sdkHome: String): String {
        val venv = File(sdkHome).parentFile?.parentFile?.takeIf { File(it, "pyvenv.cfg").exists() }
        return "Python (${venv?.name ?: File(sdkHome).name})"
    }

    companion object {
        private val INSTANCE = PythonSdkType()

        @JvmStatic
        fun getInstance(): PythonSdkType = INSTANCE
    }
}
