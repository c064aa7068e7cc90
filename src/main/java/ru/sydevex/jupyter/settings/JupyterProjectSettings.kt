/*
 * Keeps per-project Jupyter settings (Python path, kernel limit, idle shutdown, output stripping)
 * in workspace.xml through the platform's state persistence. Readers use the derived getters, and
 * writers replace the whole State through update or a copy.
 */
package ru.sydevex.jupyter.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(name = "JupyterProjectSettings", storages = [Storage("workspace.xml")])
class JupyterProjectSettings : PersistentStateComponent<JupyterProjectSettings.State> {

    data class State(
        var pythonExecutable: String = "",
        var maxParallelKernels: Int = 4,
        var idleShutdownSeconds: Int = 0,
        var stripOutputsOnSave: Boolean = false,
    )

    private var state = State()

    /**
     * Returns a copy, so changing its var fields does not change the stored settings.
     */
    override fun getState(): State = state.copy()

    override fun loadState(state: State) {
        this.state = state
    }

    /**
     * The given State is kept by reference, not copied.
     */
    fun update(newState: State) {
        this.state = newState
    }

    /**
     * A blank or whitespace-only path, such as "  ", reads as null.
     */
    val pythonExecutableOrNull: String? get() = state.pythonExecutable.takeIf { it.isNotBlank() }
    val stripOutputsOnSave: Boolean get() = state.stripOutputsOnSave

    fun setPythonExecutable(path: String) {
        state = state.copy(pythonExecutable = path)
    }

    companion object {
        fun getInstance(project: Project): JupyterProjectSettings = project.service()
    }
}
