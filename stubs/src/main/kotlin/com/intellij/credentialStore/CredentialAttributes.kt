// Stand-in for the IntelliJ Platform: the key a secret is stored under in the credential store.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String)

/** The service name the host builds for a subsystem's key. */
fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
