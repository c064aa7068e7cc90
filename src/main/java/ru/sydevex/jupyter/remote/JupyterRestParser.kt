/*
 * Turns JSON bodies from Jupyter REST endpoints into kernel descriptors, running kernels, sessions
 * and single status fields. Every public function parses its input with the shared JSON instance
 * inside runCatching, so malformed text or a top-level value of the wrong kind gives an empty list
 * or null rather than an exception. Entries missing a required id or spec are skipped, while
 * optional text fields fall back to defaults. Session objects from a list or a single body both go
 * through sessionOf.
 */
package ru.sydevex.jupyter.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.sydevex.jupyter.kernel.KernelDescriptor

/** Parses JSON bodies returned by the Jupyter REST API. */
object JupyterRestParser {

    /** `kernelspecs` object → list of [KernelDescriptor]. */
    fun parseKernelspecs(json: String): List<KernelDescriptor> {
        // jsonObject throws when the top level is not an object, and runCatching turns that, like
        // a syntax error, into an empty list.
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull()
            ?: return emptyList()
        val specs = root["kernelspecs"] as? JsonObject ?: return emptyList()
        return specs.mapNotNull { (name, entry) ->
            val spec = (entry as? JsonObject)?.get("spec") as? JsonObject ?: return@mapNotNull null
            // Non-string argv items such as null are dropped, and a missing argv becomes an empty
            // list.
            val argv = (spec["argv"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            } ?: emptyList()
            // The display name falls back to the map key and the language to python, so an empty
            // spec under key ir gives name and display name ir with language python.
            KernelDescriptor(
                name = name,
                displayName = spec["display_name"]?.jsonPrimitive?.contentOrNull ?: name,
                language = spec["language"]?.jsonPrimitive?.contentOrNull ?: "python",
                argv = argv,
            )
        }
    }

    /** The `default` kernelspec name, or null if absent or blank. */
    fun parseDefaultKernelspecName(json: String): String? {
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull()
        // An empty or whitespace-only default counts as missing.
        return (root?.get("default") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /** The kernel's `execution_state` field. */
    fun parseExecutionState(json: String): String? {
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull()
        return (root?.get("execution_state") as? JsonPrimitive)?.contentOrNull
    }

    /** The kernel's `connections` count. */
    fun parseConnections(json: String): Int? {
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull()
        // Numeric and string content both parse, so 3 and "3" give 3, but 3.0 gives null.
        return (root?.get("connections") as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
    }

    /** JSON array of kernels → running kernels. */
    fun parseKernels(json: String): List<RemoteKernel> {
        val root = runCatching { JSON.parseToJsonElement(json) }.getOrNull() as? JsonArray
            ?: return emptyList()
        return root.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Kernels without an id are skipped, and a missing name becomes an empty string.
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: ""
            RemoteKernel(id, name)
        }
    }

    /** JSON array of sessions → sessions. */
    fun parseSessions(json: String): List<RemoteSession> {
        val root = runCatching { JSON.parseToJsonElement(json) }.getOrNull() as? JsonArray
            ?: return emptyList()
        return root.mapNotNull { el -> sessionOf(el as? JsonObject) }
    }

    /** A single session object. */
    fun parseSession(json: String): RemoteSession? =
        sessionOf(runCatching { JSON.parseToJsonElement(json) }.getOrNull() as? JsonObject)

    private val JSON = Json { ignoreUnknownKeys = true }

    private fun sessionOf(o: JsonObject?): RemoteSession? {
        o ?: return null
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // A session counts only if it has its own id and a kernel object carrying an id; path and
        // kernel name default to empty strings.
        val k = o["kernel"] as? JsonObject ?: return null
        val kernelId = k["id"]?.jsonPrimitive?.contentOrNull ?: return null
        return RemoteSession(
            id = id,
            path = o["path"]?.jsonPrimitive?.contentOrNull ?: "",
            kernel = RemoteKernel(kernelId, k["name"]?.jsonPrimitive?.contentOrNull ?: ""),
        )
    }
}
