// Stand-in for the Python plug-in: finds the Python SDKs among the registered SDKs.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
    @JvmStatic
    fun isPythonSdk(sdk: Sdk): Boolean = sdk.sdkType is PythonSdkType

    @JvmStatic
    fun getAllSdks(): List<Sdk> = ProjectJdkTable.getInstance().allJdks.filter { isPythonSdk(it) }
}
