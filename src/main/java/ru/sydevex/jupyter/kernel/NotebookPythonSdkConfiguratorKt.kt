@file:JvmName("NotebookPythonSdkConfiguratorKt")

package ru.sydevex.jupyter.kernel

import com.jetbrains.python.sdk.flavors.PyFlavorData
import com.jetbrains.python.sdk.flavors.PythonSdkFlavor

/**
 * The flavor to pair with an *empty* [PyFlavorData] when building
 * [com.jetbrains.python.sdk.PythonSdkAdditionalData]: the [detected] flavor when it expects
 * `PyFlavorData.Empty`, otherwise [PythonSdkFlavor.UnknownFlavor].
 */
@Suppress("UNCHECKED_CAST")
fun emptyDataFlavorOf(detected: PythonSdkFlavor<*>?): PythonSdkFlavor<PyFlavorData.Empty> {
    // Exact class match: a flavor with its own data type cannot be paired with Empty data.
    val flavor = if (detected != null && detected.flavorDataClass == PyFlavorData.Empty::class.java) {
        detected
    } else {
        PythonSdkFlavor.UnknownFlavor.INSTANCE
    }
    // Unchecked cast, relying on the check above or on UnknownFlavor as the fallback.
    return flavor as PythonSdkFlavor<PyFlavorData.Empty>
}
