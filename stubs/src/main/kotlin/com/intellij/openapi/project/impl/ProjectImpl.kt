// Stand-in for the IntelliJ Platform: a project = a folder, with services kept under its .idea folder.
package com.intellij.openapi.project.impl

import com.intellij.configurationStore.StateStore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path

class ProjectImpl(private val dir: Path?, application: ApplicationImpl) : ComponentManagerImpl(
    application.messageBusImpl, Service.Level.PROJECT,
    StateStore(dir?.resolve(".idea") ?: Path.of(PathManager.getOptionsPath(), "default-project"), "project"),
), Project {
    @Volatile internal var opened = false

    override fun constructorArguments(): Array<Any> = arrayOf(this, ApplicationManager.getApplication())

    /**
     * This is always the folder name here; the platform first takes a name stored in the .idea
     * folder, if one is there.
     */
    override fun getName(): String = dir?.fileName?.toString() ?: "Default (Template) Project"

    override fun getBasePath(): String? = dir?.toString()

    override fun getBaseDir(): VirtualFile? = dir?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }

    override fun getLocationHash(): String = name + Integer.toHexString((basePath ?: "").hashCode())

    override fun isOpen(): Boolean = opened && !isDisposed

    override fun isDefault(): Boolean = dir == null

    override fun dispose() {
        opened = false
        super.dispose()
    }

    override fun toString(): String = "Project(name=$name, path=$basePath)"
}
