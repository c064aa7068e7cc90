// Stand-in for the IntelliJ Platform: finds the module a file belongs to.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
    @JvmField
    val KEY_MODULE: Key<Module> = Key.create("Module")

    /** The module whose content root holds [file], or null for a file outside every module. */
    @JvmStatic
    fun findModuleForFile(file: VirtualFile, project: Project): Module? =
        ModuleManager.getInstance(project).modules.firstOrNull { m ->
            val root = m.moduleContentRoot?.trimEnd('/') ?: return@firstOrNull false
            file.path == root || file.path.startsWith("$root/")
        }
}
