// Stand-in for the IntelliJ Platform: the password safe, in its "in memory, forget on exit" mode.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe private constructor() {
    private val secrets = ConcurrentHashMap<String, String>()

    fun getPassword(attributes: CredentialAttributes): String? = secrets[attributes.serviceName]

    /** A null password removes the entry. */
    fun setPassword(attributes: CredentialAttributes, password: String?) {
        if (password == null) secrets.remove(attributes.serviceName) else secrets[attributes.serviceName] = password
    }

    companion object {
        @JvmStatic
        val instance: PasswordSafe = PasswordSafe()
    }
}
