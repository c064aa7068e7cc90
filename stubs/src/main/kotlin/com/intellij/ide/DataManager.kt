// Stand-in for the IntelliJ Platform: the data context around a component: what it and its parents provide; the
// stand-in host has one frame, so else its project.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.ProjectManager
import java.awt.Component

class DataManager private constructor() {
    /** What the component and those around it give ([UiDataProvider]); else the open project. */
    fun getDataContext(component: Component?): DataContext {
        val provided = UiDataProvider.dataContextOf(component)
        return DataContext { id ->
            provided.getData(id) ?: if (id == CommonDataKeys.PROJECT.name) ProjectManager.getInstance().openProjects.firstOrNull() else null
        }
    }

    companion object {
        private val instance = DataManager()

        @JvmStatic
        fun getInstance(): DataManager = instance
    }
}
