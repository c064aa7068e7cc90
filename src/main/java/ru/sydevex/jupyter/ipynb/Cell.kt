package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonObject

/**
 * One notebook cell, one subclass per nbformat `cell_type`. The id is null for cells of notebooks
 * older than nbformat 4.5.
 */
sealed class Cell {
    abstract val id: String?
    abstract val metadata: JsonObject
    abstract val source: Source

    data class Code(
        override val id: String?,
        override val metadata: JsonObject,
        override val source: Source,
        val executionCount: Int?,
        val outputs: List<Output>,
    ) : Cell()

    data class Markdown(
        override val id: String?,
        override val metadata: JsonObject,
        override val source: Source,
        val attachments: JsonObject?,
    ) : Cell()

    data class Raw(
        override val id: String?,
        override val metadata: JsonObject,
        override val source: Source,
        val attachments: JsonObject? = null,
    ) : Cell()
}
