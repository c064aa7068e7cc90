package ru.sydevex.jupyter.remote

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in to a real JupyterHub and the spawn of the user's server. */
class JupyterHubTest {
    @Test
    fun `a hub sign-in mints a token, checks it and spawns the user's server until it answers`() = TestHub().use { hub ->
        val http = JupyterHubClient.newHttpClient()
        assertInstanceOf(JupyterHubClient.TokenResult.Failed::class.java,
            JupyterHubClient.resolveToken(hub.url, "", hub.user, "wrong", http))
        val minted = JupyterHubClient.resolveToken(hub.url, "not-a-token", hub.user, hub.password, http) as JupyterHubClient.TokenResult.Ok
        assertTrue(minted.minted)
        assertFalse(JupyterHubClient(hub.url, "not-a-token").isAuthorized())
        assertEquals(JupyterHubClient.TokenResult.Ok(minted.token, minted = false),
            JupyterHubClient.resolveToken(hub.url, minted.token, hub.user, hub.password, http))

        val resolved = JupyterHubClient(hub.url, minted.token).resolveSingleUserServer(spawnTimeoutMs = 60_000, pollIntervalMs = 500)
        val config = (resolved as JupyterHubClient.Resolve.Ok).singleUserConfig
        assertEquals("${hub.url}/user/${hub.user}", config.baseUrl)
        assertEquals(minted.token, config.token)
        assertTrue(RemoteJupyterClient(config).listKernelspecs().any { it.name == "python3" })
    }
}
