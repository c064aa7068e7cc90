package ru.sydevex.jupyter.settings

/**
 * How to reach one Jupyter server: its base URL and an optional token.
 */
data class RemoteServerConfig(
    val baseUrl: String,
    val token: String = "",
    /**
     * Route this server's HTTP/WS traffic through the IDE's own proxy
     * (Settings → HTTP Proxy) instead of direct connections. Defaults to off.
     */
    val useIdeProxy: Boolean = false,
) {
    /** URL with no trailing slash, so path suffixes can be appended safely. */
    val normalizedBase: String
        get() = baseUrl.trimEnd('/')

    fun kernelspecsUrl() = "$normalizedBase/api/kernelspecs"
    fun sessionsUrl() = "$normalizedBase/api/sessions"
    fun kernelsUrl() = "$normalizedBase/api/kernels"

    /**
     * Per-kernel multiplexed WebSocket URL.
     * https:// -> wss://, http:// -> ws://.
     */
    fun channelsWsUrl(kernelId: String): String {
        val ws = when {
            normalizedBase.startsWith("https://") -> "wss://" + normalizedBase.removePrefix("https://")
            normalizedBase.startsWith("http://") -> "ws://" + normalizedBase.removePrefix("http://")
            else -> normalizedBase
        }
        return "$ws/api/kernels/$kernelId/channels"
    }

    /** `Authorization` header value, or null when no token is configured. */
    fun authHeader(): String? = token.takeIf { it.isNotBlank() }?.let { "token $it" }

    /** True when a token would be sent cleartext (plain `http://` base). */
    fun isInsecureTokenAuth(): Boolean = token.isNotBlank() && normalizedBase.startsWith("http://")

    override fun toString(): String = "RemoteServerConfig(baseUrl=$baseUrl, token=${if (token.isBlank()) "<none>" else "***"})"
}
