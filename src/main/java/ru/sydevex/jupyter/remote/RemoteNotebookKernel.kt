package ru.sydevex.jupyter.remote

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Finds or starts the kernel a remote notebook's cells execute on.
 *
 * It never creates a bare kernel: it either reuses the session already bound to the notebook's path, or starts a session under
 * the notebook's path, on the kernelspec matching the notebook's `metadata.kernelspec` when the server offers it.
 */
object RemoteNotebookKernel {

    /** The kernel obtained, and whether this call started it ([owns]). */
    data class Obtained(val kernel: RemoteKernel, val owns: Boolean)

    /** The parent directory (forward slashes, outer slashes trimmed) of [notebookPath]; empty for a root-level path. */
    fun kernelDirOf(notebookPath: String): String = notebookPath.trim('/').substringBeforeLast('/', "")

    /** The session bound to exactly [notebookPath], matched on the slash-trimmed path; null when none holds that notebook. */
    fun sessionFor(sessions: List<RemoteSession>, notebookPath: String): RemoteSession? {
        /**
         * Both sides are slash-trimmed, so "/a/b.ipynb" matches "a/b.ipynb"; if several sessions
         * hold the path, the first listed wins.
         */
        val wanted = notebookPath.trim('/')
        return sessions.firstOrNull { it.path.trim('/') == wanted }
    }

    /**
     * The kernelspec to start the session with: the notebook's own `metadata.kernelspec.name` when the server offers it,
     * else the server default when offered, else the first one. Null when the server offers no kernelspecs at all.
     */
    fun preferredSpec(notebookBytes: ByteArray?, specs: RemoteKernelspecs): String? {
        val names = specs.specs.map { it.name }
        // A notebook spec the server doesn't offer is dropped, so the fallbacks apply: "py-venv"
        // against offered ["python3"] yields the default, else "python3".
        val fromNotebook = notebookBytes?.let(::kernelspecNameOf)?.takeIf { it in names }
        return fromNotebook ?: specs.defaultName?.takeIf { it in names } ?: names.firstOrNull()
    }

    /**
     * The kernel to execute on: the one already running under [path], else one from a freshly started session bound to it.
     * Returns null when the server exposes no kernelspec to start with or the session could not be created.
     */
    fun obtain(client: RemoteJupyterClient, path: String, notebookBytes: ByteArray?): Obtained? {
        // A failed listing stays null, unlike an empty list, so the snapshot below runs only when
        // existing sessions are unknown.
        val sessions = try {
            client.listSessions()
        } catch (e: IOException) {
            null
        }
        sessionFor(sessions.orEmpty(), path)?.let { return Obtained(it.kernel, owns = false) }
        // Only when session listing failed: snapshot the running kernels so a kernel that already existed is not taken as ours.
        val runningBefore = if (sessions == null) runCatching { client.listKernels().map { k -> k.id }.toSet() }.getOrNull() else null
        // Only the session listing is caught here; failures from the kernelspec or session calls
        // reach the caller.
        val spec = preferredSpec(notebookBytes, client.listKernelspecsWithDefault()) ?: return null
        val created = client.createNotebookSession(path, spec) ?: return null
        // Ours unless the snapshot shows the kernel was already running.
        return Obtained(created.kernel, owns = runningBefore == null || created.kernel.id !in runningBefore)
    }

    /** The interpreter a notebook targets, from its `metadata.kernelspec.name` (null when absent, blank or unparsable). */
    internal fun kernelspecNameOf(notebookBytes: ByteArray): String? {
        // Any decode or parse failure, or a non-object root, yields null instead of throwing.
        val root = runCatching { JSON.parseToJsonElement(notebookBytes.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull() ?: return null
        val spec = (root["metadata"] as? JsonObject)?.get("kernelspec") as? JsonObject ?: return null
        // JSON null gives null, while a non-string primitive such as 3 yields its text "3".
        return (spec["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    private val JSON = Json { ignoreUnknownKeys = true }
}
