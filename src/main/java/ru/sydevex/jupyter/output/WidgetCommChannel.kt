package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonObject

/**
 * Channel for exchanging widget model state with a kernel, keyed by model id.
 */
interface WidgetCommChannel {

    /** Returns the most recent state map for [modelId], or null if unknown. */
    fun modelState(modelId: String): JsonObject?

    /** Sends a state update for [modelId]. */
    fun sendUpdate(modelId: String, state: JsonObject)

    /** Sends a custom message for [modelId]. */
    fun sendCustom(modelId: String, content: JsonObject)

    /** Registers a listener fired when an update arrives for [modelId]. */
    fun addUpdateListener(modelId: String, listener: (JsonObject) -> Unit)

    /** Removes a listener previously registered via [addUpdateListener]. */
    fun removeUpdateListener(modelId: String, listener: (JsonObject) -> Unit)
}
