package ru.sydevex.jupyter.remote

import java.net.ProxySelector
import java.net.http.HttpClient

/** Builds the HTTP clients that talk to Jupyter servers and hubs. */
object RemoteHttpClients {

    /**
     * A client that goes through the IDE's proxy settings (the process-wide [ProxySelector] the IDE
     * installs) when [useIdeProxy] is set, and connects directly otherwise.
     */
    fun newClient(useIdeProxy: Boolean): HttpClient =
        HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .proxy(if (useIdeProxy) ProxySelector.getDefault() else HttpClient.Builder.NO_PROXY)
            .build()
}
