// Stand-in for the IntelliJ Platform: the application's table of registered SDKs (kept for the session).
package com.intellij.openapi.projectRoots

import java.util.concurrent.CopyOnWriteArrayList

class ProjectJdkTable private constructor() {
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
        private val INSTANCE = ProjectJdkTable()

        @JvmStatic
        fun getInstance(): ProjectJdkTable = INSTANCE
    }
}
