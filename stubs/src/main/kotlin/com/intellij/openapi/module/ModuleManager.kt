// Stand-in for the IntelliJ Platform: the modules of a project; a folder-project has one module named after it.
package com.intellij.openapi.module

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase

@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
    /**
     * Built once with one module; the platform's list follows the project's modules as they
     * change.
     */
    val modules: Array<Module> by lazy { arrayOf<Module>(FolderModule(project)) }

    private class FolderModule(override val project: Project) : UserDataHolderBase(), Module {
        override val name: String get() = project.name
        override val moduleContentRoot: String? get() = project.basePath
        override val isDisposed: Boolean get() = project.isDisposed || Disposer.isDisposed(this)
        override fun dispose() {}
        override fun toString(): String = "Module: '$name'"
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
    }
}
