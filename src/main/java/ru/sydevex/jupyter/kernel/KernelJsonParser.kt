/*
 * Turns kernel.json text into a KernelDescriptor, or returns null when the text is not a JSON
 * object or argv has no string entries. display_name falls back to the folder name, language falls
 * back to "python" and env falls back to an empty map, while unknown keys are ignored.
 */
package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Парсит kernel.json (спецификация Jupyter kernelspec). */
object KernelJsonParser {
    private val JSON = Json { ignoreUnknownKeys = true }

    /**
     * @param name имя папки ядра (например, "python3")
     * @param resourceDir каталог с kernel.json, пусто если нет
     */
    fun parse(json: String, name: String, resourceDir: String = ""): KernelDescriptor? {
        // Malformed text, or a top-level value that is not an object, throws inside runCatching
        // and becomes null.
        val obj = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        val argvEl = obj["argv"] as? JsonArray ?: return null
        // Entries that are not primitives and JSON nulls are dropped, so ["python", null, "-f"]
        // gives ["python", "-f"].
        val argv = argvEl.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.takeIf { it.isNotEmpty() } ?: return null
        val display = obj["display_name"]?.jsonPrimitive?.contentOrNull ?: name
        val language = obj["language"]?.jsonPrimitive?.contentOrNull ?: "python"
        // Env entries whose values are nested or null are dropped.
        val env = (obj["env"] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }?.toMap() ?: emptyMap()
        return KernelDescriptor(name = name, displayName = display, language = language, argv = argv, env = env, resourceDir = resourceDir)
    }
}
