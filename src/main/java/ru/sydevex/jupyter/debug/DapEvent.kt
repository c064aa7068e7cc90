/*
 * Decoded debug-adapter event; defaults let messages missing any field still decode.
 */
package ru.sydevex.jupyter.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DapEvent(
    val type: String = "event",
    val seq: Int = 0,
    val event: String = "",
    val body: JsonObject? = null,
)
