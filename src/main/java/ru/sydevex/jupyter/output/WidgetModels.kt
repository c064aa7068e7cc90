package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Pure logic for ipywidgets model state: known model names,
 * mapping them to widget kinds, and state merging. No I/O here.
 *
 *  - [modelName] / [kind] read `_model_name` and decide what the renderer shows.
 *  - [updateData] / [customData] wrap state into Comm message data.
 *  - [merge] applies an update event to a cached state.
 */
object WidgetModels {

    enum class Kind {
        INT_SLIDER,
        FLOAT_SLIDER,
        BOOL,
        BUTTON,
        TEXT,
        DROPDOWN,
        OTHER,
    }

    fun modelName(state: JsonObject): String? =
        (state["_model_name"] as? JsonPrimitive)?.contentOrNull

    /**
     * Progress and bounded-text models share the slider kinds. A missing or unlisted _model_name
     * gives OTHER.
     */
    fun kind(state: JsonObject): Kind = when (modelName(state)) {
        "IntSliderModel", "BoundedIntTextModel", "IntProgressModel" -> Kind.INT_SLIDER
        "FloatSliderModel", "BoundedFloatTextModel", "FloatProgressModel" -> Kind.FLOAT_SLIDER
        "CheckboxModel", "ToggleButtonModel", "ValidModel" -> Kind.BOOL
        "ButtonModel" -> Kind.BUTTON
        "TextModel", "TextareaModel" -> Kind.TEXT
        "DropdownModel", "SelectModel" -> Kind.DROPDOWN
        else -> Kind.OTHER
    }

    /**
     * Blank descriptions count as absent, so buttonLabel falls back to "Button".
     */
    fun description(state: JsonObject): String? =
        (state["description"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Parses through Double, so "3.7" reads as 3, truncated toward zero, and values beyond the Int
     * range clamp to Int.MIN_VALUE or Int.MAX_VALUE. A missing or non-numeric value gives null.
     */
    fun intValue(state: JsonObject): Int? =
        (state["value"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()

    fun doubleValue(state: JsonObject): Double? =
        (state["value"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()

    fun boolValue(state: JsonObject): Boolean? =
        (state["value"] as? JsonPrimitive)?.booleanOrNull

    fun stringValue(state: JsonObject): String? =
        (state["value"] as? JsonPrimitive)?.contentOrNull

    /**
     * Truncates like intValue, so "2.9" gives 2. The default applies only when the key is missing
     * or non-numeric.
     */
    fun intField(state: JsonObject, name: String, default: Int): Int =
        (state[name] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt() ?: default

    fun doubleField(state: JsonObject, name: String, default: Double): Double =
        (state[name] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: default

    fun buttonLabel(state: JsonObject): String =
        description(state) ?: "Button"

    /**
     * Non-primitive and null entries are dropped, which shifts later labels relative to index.
     */
    fun options(state: JsonObject): List<String> =
        (state["_options_labels"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()

    /**
     * Unlike intField, this parses strictly as Int, so "2.0" or a missing key gives -1.
     */
    fun index(state: JsonObject): Int =
        (state["index"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: -1

    /** Merge update patch into cached state: keys from [patch] override those in [old]. */
    fun merge(old: JsonObject, patch: JsonObject): JsonObject =
        JsonObject(old + patch)

    /** Build Comm `data` for an update: new state + empty buffer_paths (no buffers are sent). */
    fun updateData(state: JsonObject): JsonObject = buildJsonObject {
        put("method", "update")
        put("state", state)
        put("buffer_paths", JsonArray(emptyList()))
    }

    /** Build Comm `data` for `custom` method (e.g. button click: `{"event": "click"}`). */
    fun customData(content: JsonObject): JsonObject = buildJsonObject {
        put("method", "custom")
        put("content", content)
    }

    fun intState(value: Int): JsonObject = buildJsonObject { put("value", value) }
    fun doubleState(value: Double): JsonObject = buildJsonObject { put("value", value) }
    fun boolState(value: Boolean): JsonObject = buildJsonObject { put("value", value) }
    fun stringState(value: String): JsonObject = buildJsonObject { put("value", value) }
    fun indexState(index: Int): JsonObject = buildJsonObject { put("index", index) }

    /**
     * A getter, so each access builds a fresh object.
     */
    val clickEvent: JsonObject
        get() = buildJsonObject { put("event", "click") }
}
