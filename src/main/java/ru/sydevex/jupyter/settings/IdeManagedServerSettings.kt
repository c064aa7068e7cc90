package ru.sydevex.jupyter.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Per-project config for the IDE-managed local Jupyter server. Secrets are kept in the password store under
 * [passwordKey]; the rest is plain data in the workspace file.
 */
@Service(Service.Level.PROJECT)
@State(name = "JupyterIdeManagedServer", storages = [Storage("\$WORKSPACE_FILE\$")])
class IdeManagedServerSettings : PersistentStateComponent<IdeManagedServerSettings.State> {

    /** Startup mode of the IDE-managed server. */
    enum class Mode(val label: String) {
        /** Launch a `jupyter-lab` server. */
        JUPYTER_LAB("JupyterLab"),

        /** Spawn a raw IPython kernel with no server. */
        IPYKERNEL("IPyKernel"),
    }

    /**
     * Mode is kept as a String so the persisted value always loads; the typed getter below
     * converts it.
     */
    class State {
        /** When on (default), [IdeManagedServerSettings.effectiveMode] ignores [mode]. */
        var autodetect: Boolean = true

        /** Name of the chosen [Mode]; starts as [Mode.IPYKERNEL]. Only applies while [autodetect] is off. */
        var mode: String = Mode.IPYKERNEL.name

        /** Extra variables for the launched server, `NAME=VALUE;NAME2=VALUE2`. */
        var environment: String = ""

        /** Extra CLI arguments for the launched `jupyter-lab`. */
        var arguments: String = DEFAULT_ARGUMENTS
    }

    private var state = State()
    override fun getState(): State = state
    /**
     * The wrapper properties below read through this field, so they see the values loaded here.
     */
    override fun loadState(state: State) { this.state = state }

    var autodetect: Boolean
        get() = state.autodetect
        set(value) { state.autodetect = value }

    /**
     * A stored name that matches no Mode, such as a hand-edited or removed value, reads as
     * IPYKERNEL instead of throwing.
     */
    var mode: Mode
        get() = runCatching { Mode.valueOf(state.mode) }.getOrDefault(Mode.IPYKERNEL)
        set(value) { state.mode = value.name }
    var environment: String
        get() = state.environment
        set(value) { state.environment = value }
    var arguments: String
        get() = state.arguments
        set(value) { state.arguments = value }

    /**
     * The mode the IDE actually runs: [Mode.IPYKERNEL] while [autodetect] is on, otherwise whatever the user
     * set manually.
     */
    val effectiveMode: Mode get() = if (autodetect) Mode.IPYKERNEL else mode

    /** Convenience over [effectiveMode], for call sites that only care whether the JupyterLab path applies. */
    val usesJupyterLab: Boolean get() = effectiveMode == Mode.JUPYTER_LAB

    companion object {
        /** Identifier of the IDE-managed server. */
        const val SERVER_ID = "ide-managed-jupyterlab"

        /** Prefills the "Arguments" field. */
        const val DEFAULT_ARGUMENTS = "--no-browser --allow-root"

        fun getInstance(project: Project): IdeManagedServerSettings = project.service()

        /** Secret store key for this project's IDE-managed server. */
        fun passwordKey(project: Project): String = "$SERVER_ID:${project.locationHash}"

        /** Parses `NAME=VALUE;NAME2=VALUE2` into a map. Lenient: malformed fragments are skipped. */
        fun parseEnvironment(text: String): Map<String, String> =
            text.split(';')
                .mapNotNull { fragment ->
                    val name = fragment.substringBefore('=').trim()
                    // The contains check is needed because substringBefore returns the whole
                    // fragment when '=' is absent. Example: "A=1;=x;B;C= 2=3" gives A to "1" and C
                    // to " 2=3". Names are trimmed, but values are not and keep any later '='. A
                    // repeated name keeps its last value, and empty text gives an empty map.
                    if (name.isEmpty() || !fragment.contains('=')) null else name to fragment.substringAfter('=')
                }
                .toMap()
    }
}
