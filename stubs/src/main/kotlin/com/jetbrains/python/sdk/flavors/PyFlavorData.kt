// Stand-in for the Python plug-in: the data a Python flavor needs to run its interpreter, and its pairing with the flavor.
package com.jetbrains.python.sdk.flavors

interface PyFlavorData {
    /** A flavor that needs no data. */
    object Empty : PyFlavorData
}

data class PyFlavorAndData<D : PyFlavorData, F : PythonSdkFlavor<D>>(val data: D, val flavor: F)
