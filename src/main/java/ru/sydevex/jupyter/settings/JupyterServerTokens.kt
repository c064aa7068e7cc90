package ru.sydevex.jupyter.settings

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe

/**
 * Machine-local secret storage for Jupyter server auth.
 *
 * Tokens and passwords are stored in the IDE credential store, keyed by the server id. The two are separate fields:
 * [getToken]/[setToken] hold the server token, and [getPassword]/[setPassword] hold the login password.
 * Blank values clear the stored entry.
 */
object JupyterServerTokens {
    /**
     * Part of every credential service name; changing it leaves previously stored secrets
     * unreachable.
     */
    private const val SUBSYSTEM = "Jupyter Servers"

    /**
     * The token is keyed by the bare server id, while passwords use the id plus "/password".
     */
    private fun attributes(serverId: String) =
        CredentialAttributes(generateServiceName(SUBSYSTEM, serverId))

    /** Separate attributes for the login password so it never collides with the token for the same server. */
    private fun passwordAttributes(serverId: String) =
        CredentialAttributes(generateServiceName(SUBSYSTEM, "$serverId/password"))

    /**
     * An empty stored value reads as null, the same as no entry.
     */
    fun getToken(serverId: String): String? = PasswordSafe.instance.getPassword(attributes(serverId))?.takeIf { it.isNotEmpty() }

    fun setToken(serverId: String, token: String) {
        // A blank token is passed as null, which deletes the stored entry.
        PasswordSafe.instance.setPassword(attributes(serverId), token.takeIf { it.isNotBlank() })
    }

    /** The login password for [serverId], if any. */
    fun getPassword(serverId: String): String? = PasswordSafe.instance.getPassword(passwordAttributes(serverId))?.takeIf { it.isNotEmpty() }

    fun setPassword(serverId: String, password: String) {
        PasswordSafe.instance.setPassword(passwordAttributes(serverId), password.takeIf { it.isNotBlank() })
    }

    /** Clears both the token and the password of [serverId]. */
    fun removeToken(serverId: String) {
        PasswordSafe.instance.setPassword(attributes(serverId), null)
        PasswordSafe.instance.setPassword(passwordAttributes(serverId), null)
    }
}
