package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonObject

/**
 * The MIME bundle an output carries, for the three types that have one;
 * `null` for the others.
 */
fun Output.mimeBundleOrNull(): JsonObject? = when (this) {
    is Output.DisplayData -> data
    is Output.UpdateDisplayData -> data
    is Output.ExecuteResult -> data
    else -> null
}
