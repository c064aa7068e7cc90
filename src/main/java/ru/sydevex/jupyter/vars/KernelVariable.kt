/*
 * A serializable kernel variable; decoding needs only the name and type fields.
 */
package ru.sydevex.jupyter.vars

import kotlinx.serialization.Serializable

@Serializable
data class KernelVariable(
    val name: String,
    val type: String,
    val size: String? = null,
    val preview: String = "",
    val hasViewer: Boolean = false,
)
