/*
 * Models a Debug Adapter Protocol response for kotlinx serialization; every field has a default,
 * so JSON without some keys still decodes.
 */
package ru.sydevex.jupyter.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DapResponse(
    val type: String = "response",
    val seq: Int = 0,
    val request_seq: Int = 0,
    val success: Boolean = false,
    val command: String = "",
    val message: String? = null,
    val body: JsonObject? = null,
)
