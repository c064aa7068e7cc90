package ru.sydevex.jupyter.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Persisted options for the Remote Files tree. Stored as the enum's name;
 * an unknown stored name falls back to the default instead of failing.
 */
@Service(Service.Level.PROJECT)
@State(name = "JupyterRemoteFiles", storages = [Storage("\$WORKSPACE_FILE\$")])
class RemoteFilesSettings : PersistentStateComponent<RemoteFilesSettings.State> {

    /** Which configured servers appear in the Remote Files tree. */
    enum class ShowServers(val label: String) {
        /** Every saved server, connected lazily on expand. The default. */
        ALL_SAVED("All saved servers (connect on expand)"),

        /** Only servers a notebook is currently connected to. */
        CONNECTED_ONLY("Only servers a notebook is connected to"),
    }

    /** What saving a remote-backed file does. */
    enum class SaveMode(val label: String) {
        /** Upload to the server on save. Default. */
        UPLOAD_ON_SAVE("Upload to the server on save"),

        /** Keep the edit in the IDE only; push back via "Upload to Server". */
        EXPLICIT("Keep in the IDE until \"Upload to Server\""),
    }

    /** What kernel a notebook backed by a remote file connects to. */
    enum class NotebookKernel(val label: String) {
        /** This server's kernel, started in the notebook's folder. Default. */
        SERVER_KERNEL("This server's kernel, in the notebook's folder"),

        /** Always let the user choose the kernel. */
        USER_CHOOSES("Let me choose the kernel"),
    }

    /**
     * Enum choices are stored as plain names so that a stored name with no matching constant still
     * loads. The getters below then map it to the default.
     */
    class State {
        var showServers: String = ShowServers.ALL_SAVED.name
        var saveMode: String = SaveMode.UPLOAD_ON_SAVE.name
        var notebookKernel: String = NotebookKernel.SERVER_KERNEL.name

        /** Cap (MB) on opening a remote text file. */
        var maxOpenSizeMb: Int = DEFAULT_MAX_OPEN_SIZE_MB
    }

    private var state = State()
    override fun getState() = state
    override fun loadState(state: State) { this.state = state }

    /**
     * valueOf throws on an unknown name, and runCatching turns that into the default. For example,
     * a stored "FOO" reads back as ALL_SAVED.
     */
    var showServers: ShowServers
        get() = runCatching { ShowServers.valueOf(state.showServers) }.getOrDefault(ShowServers.ALL_SAVED)
        set(value) { state.showServers = value.name }

    var saveMode: SaveMode
        get() = runCatching { SaveMode.valueOf(state.saveMode) }.getOrDefault(SaveMode.UPLOAD_ON_SAVE)
        set(value) { state.saveMode = value.name }

    var notebookKernel: NotebookKernel
        get() = runCatching { NotebookKernel.valueOf(state.notebookKernel) }.getOrDefault(NotebookKernel.SERVER_KERNEL)
        set(value) { state.notebookKernel = value.name }

    /** Cap (MB) on opening a remote text file, kept within 1..[MAX_OPEN_SIZE_MB]. */
    var maxOpenSizeMb: Int
        get() = state.maxOpenSizeMb.coerceIn(1, MAX_OPEN_SIZE_MB)
        set(value) { state.maxOpenSizeMb = value.coerceIn(1, MAX_OPEN_SIZE_MB) }

    companion object {
        /**
         * Must stay within 1..MAX_OPEN_SIZE_MB, or the getter would silently report a different
         * value than the default.
         */
        const val DEFAULT_MAX_OPEN_SIZE_MB = 20
        const val MAX_OPEN_SIZE_MB = 2048

        fun getInstance(project: Project): RemoteFilesSettings =
            project.service()
    }
}
