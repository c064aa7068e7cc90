/*
 * Turns widget JSON into text: modelId reads `model_id` from a view payload, and describe renders
 * a model state as one line.
 */
package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Minimal placeholder for `application/vnd.jupyter.widget-view+json`:
 * extracts `model_id` and builds a short text summary of the ipywidgets model state.
 */
object WidgetView {

    const val MIME = "application/vnd.jupyter.widget-view+json"

    /**
     * jsonPrimitive throws if `model_id` is an object or array; a missing key or JSON null gives
     * null.
     */
    fun modelId(viewJson: JsonObject): String? =
        viewJson["model_id"]?.jsonPrimitive?.contentOrNull

    /** Short description from widget state: `_model_name` + description/value/range. */
    fun describe(state: JsonObject): String {
        // A missing or null `_model_name` becomes "Widget"; "IntSliderModel" shows as "IntSlider".
        val model = (state["_model_name"] as? JsonPrimitive)?.contentOrNull
            ?.removeSuffix("Model") ?: "Widget"
        // Blank descriptions are dropped, so they add nothing to the summary.
        val desc = (state["description"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val value = (state["value"] as? JsonPrimitive)?.contentOrNull
        val min = (state["min"] as? JsonPrimitive)?.contentOrNull
        val max = (state["max"] as? JsonPrimitive)?.contentOrNull

        return buildString {
            append(model)
            if (desc != null) append(" ‘").append(desc).append("’")
            if (value != null) append(" = ").append(value)
            // The range appears only when both bounds exist, e.g. IntSlider ‘x’ = 5 [0–10].
            if (min != null && max != null) append(" [").append(min).append('–').append(max).append(']')
        }
    }
}
