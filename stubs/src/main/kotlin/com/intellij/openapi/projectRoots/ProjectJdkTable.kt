// Stand-in for the IntelliJ Platform: the application's table of registered SDKs (kept while the application runs).
package com.intellij.openapi.projectRoots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.concurrent.CopyOnWriteArrayList

@Service
class ProjectJdkTable {
    private val sdks = CopyOnWriteArrayList<Sdk>()

    val allJdks: Array<Sdk> get() = sdks.toTypedArray()

    fun findJdk(name: String): Sdk? = sdks.firstOrNull { it.name == name }

    fun addJdk(sdk: Sdk) {
        sdks.addIfAbsent(sdk)
    }

    fun removeJdk(sdk: Sdk) {
        sdks.remove(sdk)
    }

    companion object {
        @JvmStatic
        fun getInstance(): ProjectJdkTable = ApplicationManager.getApplication().getService(ProjectJdkTable::class.java)
    }
}
