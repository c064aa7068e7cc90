package ru.sydevex.jupyter.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.XCollection

/**
 * Registry of configured Jupyter servers. The URL is stored here,
 * tokens are NOT — see [JupyterServerTokens].
 */
@Service(Service.Level.PROJECT)
@State(name = "JupyterServers", storages = [Storage("jupyter-servers.xml")])
class JupyterServersSettings : PersistentStateComponent<JupyterServersSettings.State> {

    class State {
        @XCollection(style = XCollection.Style.v2)
        var servers: MutableList<ServerEntry> = mutableListOf()
    }

    /**
     * Every parameter has a default, so there is a no-arg constructor for the XML serializer to
     * rebuild entries with. No token field exists here, so tokens never reach jupyter-servers.xml;
     * id is the key passed to JupyterServerTokens.getToken.
     */
    class ServerEntry(
        var id: String = "",
        var name: String = "",
        var baseUrl: String = "",
        var hub: Boolean = false,
        var username: String = "",
        /**
         * Route server/kernel traffic through the IDE's own HTTP proxy
         * (Settings → HTTP Proxy). Off by default.
         */
        var useIdeProxy: Boolean = false,
    ) {
        /** Build a connect-config, resolving the stored token. */
        fun toConfig(): RemoteServerConfig = RemoteServerConfig(
            baseUrl = baseUrl,
            token = JupyterServerTokens.getToken(id).orEmpty(),
            useIdeProxy = useIdeProxy,
        )
    }

    private var state = State()
    override fun getState() = state
    /**
     * Replaces the whole state object with what the platform loaded; nothing is merged with the
     * previous instance.
     */
    override fun loadState(state: State) { this.state = state }

    /** Defensive copies so callers can't mutate the persisted state in place. */
    var servers: List<ServerEntry>
        get() = state.servers.toList()
        set(value) {
            // Each entry is rebuilt, so later changes to the objects the caller passed in do not
            // reach the persisted state.
            state.servers = value.map {
                ServerEntry(
                    id = it.id,
                    name = it.name,
                    baseUrl = it.baseUrl,
                    hub = it.hub,
                    username = it.username,
                    useIdeProxy = it.useIdeProxy,
                )
            }.toMutableList()
        }

    companion object {
        fun getInstance(project: Project): JupyterServersSettings =
            project.service()
    }
}
