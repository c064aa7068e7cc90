// Stand-in for the Python plug-in: kinds of Python installation and where each finds interpreters on this machine.
package com.jetbrains.python.sdk.flavors

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.UserDataHolder
import java.io.File
import java.nio.file.Path

abstract class PythonSdkFlavor<D : PyFlavorData> protected constructor(val flavorDataClass: Class<D>) {

    /** Interpreters of this flavor found on the machine. */
    open fun suggestLocalHomePaths(module: Module?, context: UserDataHolder?): Collection<Path> = emptyList()

    /** Whether [path] is an interpreter of this flavor. */
    open fun isValidSdkPath(path: String): Boolean = false

    /** A Python installed system-wide on Linux or macOS: `python3`, `python3.11`... in the usual bin folders. */
    class UnixPythonSdkFlavor private constructor() : PythonSdkFlavor<PyFlavorData.Empty>(PyFlavorData.Empty::class.java) {
        override fun suggestLocalHomePaths(module: Module?, context: UserDataHolder?): Collection<Path> =
            listOf("/usr/bin", "/usr/local/bin").flatMap { dir ->
                File(dir).listFiles { f -> NAME.matches(f.name) && f.canExecute() }.orEmpty().sortedBy { it.name }.map { it.toPath() }
            }

        override fun isValidSdkPath(path: String): Boolean = NAME.matches(File(path).name)

        companion object {
            private val NAME = Regex("python\\d?(\\.\\d+)?")

            @JvmField
            val INSTANCE = UnixPythonSdkFlavor()
        }
    }

    /** A Python no other flavor recognizes. */
    class UnknownFlavor private constructor() : PythonSdkFlavor<PyFlavorData.Empty>(PyFlavorData.Empty::class.java) {
        companion object {
            @JvmField
            val INSTANCE = UnknownFlavor()
        }
    }

    /**
     * On Windows no flavor applies here, so getFlavor gives null for every path, where the plug-in
     * has a Windows flavor.
     */
    companion object {
        /** The flavors that apply on this OS ([addPlatformIndependent] has no extra flavors here). */
        @JvmStatic
        fun getApplicableFlavors(addPlatformIndependent: Boolean = true): List<PythonSdkFlavor<*>> =
            if (System.getProperty("os.name").startsWith("Windows")) emptyList() else listOf(UnixPythonSdkFlavor.INSTANCE)

        /** The flavor of the interpreter at [sdkPath], or null when no flavor knows it. */
        @JvmStatic
        fun getFlavor(sdkPath: String?): PythonSdkFlavor<*>? =
            sdkPath?.let { p -> getApplicableFlavors().firstOrNull { it.isValidSdkPath(p) } }
    }
}
