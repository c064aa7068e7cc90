/*
 * Keeps an application-level, persisted set of trusted notebook digests, each an HMAC of canonical
 * bytes keyed by a 32-byte secret kept in PasswordSafe. The secret is read or generated on the
 * first digest call and then cached. The IDE hands State out and restores it through getState and
 * loadState.
 */
package ru.sydevex.jupyter.security

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import ru.sydevex.jupyter.wire.HmacSigner
import java.security.SecureRandom
import java.util.Base64

/**
 * Holds the local trust database at app level
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "OpenIdeNotebookTrust", storages = [Storage("openide-jupyter-trust.xml")])
class NotebookTrustStore : PersistentStateComponent<NotebookTrustStore.State> {

    class State {
        @JvmField
        var trustedDigests: MutableSet<String> = mutableSetOf()
    }

    private var state = State()

    /** Cached once loaded from PasswordSafe; null until first access. */
    @Volatile
    private var cachedSecret: ByteArray? = null

    /** HMAC signature of the canonical bytes, keyed by the stored secret. */
    fun digest(canonicalBytes: ByteArray): String =
        HmacSigner(secret()).sign(listOf(canonicalBytes)).toString(Charsets.UTF_8)

    @Synchronized
    fun isTrusted(digest: String): Boolean = digest in state.trustedDigests

    @Synchronized
    fun addTrusted(digest: String) {
        if (digest !in state.trustedDigests) {
            // Builds a new set holding the old entries plus the digest and assigns it, rather than
            // adding to the existing set.
            state.trustedDigests = (state.trustedDigests + digest).toMutableSet()
        }
    }

    private fun secret(): ByteArray {
        cachedSecret?.let { return it }
        // The volatile read skips locking once the secret is cached; the second check inside the
        // lock stops two threads from each creating a secret.
        synchronized(this) {
            cachedSecret?.let { return it }
            return loadOrCreateSecret().also { cachedSecret = it }
        }
    }

    private fun loadOrCreateSecret(): ByteArray {
        val attrs = CredentialAttributes(generateServiceName(SUBSYSTEM, SECRET_KEY))
        val existing = runCatching { PasswordSafe.instance.getPassword(attrs) }.getOrNull()
        if (!existing.isNullOrBlank()) {
            // A missing or blank entry, or one that fails Base64 decoding, falls through to
            // generating a new secret.
            runCatching { return Base64.getDecoder().decode(existing) }
        }
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // A failed save is ignored, so the fresh secret only lives in the cache and digests made
        // now stop matching after a restart.
        runCatching { PasswordSafe.instance.setPassword(attrs, Base64.getEncoder().encodeToString(fresh)) }
        return fresh
    }

    override fun getState(): State = state

    override fun loadState(state: State) {
        this.state = state
    }

    companion object {

        private const val SUBSYSTEM = "OpenIDE Jupyter"
        private const val SECRET_KEY = "notebook-trust-hmac"

        fun getInstance(): NotebookTrustStore = ApplicationManager.getApplication().service()
    }
}
