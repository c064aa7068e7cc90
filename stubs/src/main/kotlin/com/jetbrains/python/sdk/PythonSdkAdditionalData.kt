// Stand-in for the Python plug-in: what a Python SDK keeps beside its home path (its flavor and flavor data).
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.jetbrains.python.sdk.flavors.PyFlavorAndData

open class PythonSdkAdditionalData(val flavorAndData: PyFlavorAndData<*, *>) : SdkAdditionalData
