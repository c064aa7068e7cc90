// Stand-in for the IntelliJ Platform: changes a module's roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object ModuleRootModificationUtil {
    @JvmStatic
    fun setModuleSdk(module: Module, sdk: Sdk?) {
        ModuleRootManager.getInstance(module).sdk = sdk
    }
}
