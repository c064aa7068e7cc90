// Stand-in for the IntelliJ Platform: a module's roots, here just the SDK it uses.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import java.util.WeakHashMap

class ModuleRootManager private constructor() {
    @Volatile
    var sdk: Sdk? = null
        internal set

    companion object {
        private val managers = WeakHashMap<Module, ModuleRootManager>()

        @JvmStatic
        fun getInstance(module: Module): ModuleRootManager = synchronized(managers) { managers.getOrPut(module) { ModuleRootManager() } }
    }
}
