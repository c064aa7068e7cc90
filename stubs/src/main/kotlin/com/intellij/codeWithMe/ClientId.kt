// Stand-in for the IntelliJ Platform: the id of the client a call runs for; the stand-in host has only its local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    companion object {
        private val local = ClientId("Host")

        @JvmStatic
        val currentOrNull: ClientId?
            get() = local
    }
}
