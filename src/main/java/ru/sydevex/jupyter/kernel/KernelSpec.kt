package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * One kernel from a kernelspec list.
 *
 * @property name kernel name
 * @property displayName human-readable name
 * @property language language name
 * @property argv raw argv with `{connection_file}` placeholder
 * @property env kernelspec environment variables
 * @property resourceDir path to the kernel's resources
 * @property interruptMode interrupt mode, or null if unspecified
 */
public data class KernelSpec(
    val name: String,
    val displayName: String,
    val language: String,
    val argv: List<String>,
    val env: Map<String, String>,
    val resourceDir: String,
    val interruptMode: String? = null,
) {
    public companion object {
        /**
         * Extracts the `kernelspecs` map from a JSON body and converts each entry to a
         * [KernelSpec]. Returns an empty list if `kernelspecs` is missing; missing fields
         * inside an entry fall back to defaults.
         */
        public fun parseKernelspecList(json: String): List<KernelSpec> {
            // Malformed JSON or a root that is not an object throws instead of returning an empty
            // list.
            val root = Json.parseToJsonElement(json).jsonObject
            // Only an absent key gives an empty list. A `kernelspecs` value that is not an object
            // throws.
            val specs = root["kernelspecs"]?.jsonObject ?: return emptyList()
            // The map key becomes the kernel name and is the fallback display name, so a spec
            // without `display_name` still shows something.
            return specs.map { (name, value) ->
                val obj = value.jsonObject
                val resourceDir = obj["resource_dir"]?.jsonPrimitive?.content ?: ""
                // Each field below falls back on its own. A wrong-typed `argv` or `env` becomes
                // empty, but a non-primitive element inside either still throws.
                val spec = obj["spec"]?.jsonObject ?: JupyterMessage.EMPTY
                KernelSpec(
                    name = name,
                    displayName = spec["display_name"]?.jsonPrimitive?.content ?: name,
                    language = spec["language"]?.jsonPrimitive?.content ?: "unknown",
                    argv = (spec["argv"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList(),
                    env = (spec["env"] as? JsonObject)
                        ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
                    resourceDir = resourceDir,
                    interruptMode = spec["interrupt_mode"]?.jsonPrimitive?.content,
                )
            }
        }

        /** Replaces every `{connection_file}` placeholder in [argv] with [connectionFilePath]. */
        public fun substituteArgv(argv: List<String>, connectionFilePath: String): List<String> =
            argv.map { it.replace("{connection_file}", connectionFilePath) }
    }
}
