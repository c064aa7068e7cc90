/*
 * Turns a notebook output into plain text: streams give their own text, result and display outputs
 * read the `text/plain` entry of their MIME bundle, and errors give their ANSI-stripped traceback.
 */
package ru.sydevex.jupyter.output

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.sydevex.jupyter.ipynb.Output

/**
 * Renders an [Output] as plain text. Pure and model-free.
 */
object OutputTextExtractor {

    fun extract(output: Output): String? = when (output) {
        is Output.Stream -> output.text.text
        is Output.ExecuteResult -> mimeBundleText(output.data)
        is Output.DisplayData -> mimeBundleText(output.data)
        is Output.UpdateDisplayData -> mimeBundleText(output.data)
        is Output.Error -> {
            val joined = output.traceback.joinToString("\n") { AnsiParser.stripAnsi(it) }
            // A blank joined traceback, including an empty one, falls back to "ename: evalue".
            joined.ifBlank { "${output.ename}: ${output.evalue}" }
        }
    }

    private fun mimeBundleText(bundle: JsonObject): String? {
        // A missing entry yields null, and so does an array with any non-primitive element,
        // because `return null` inside `map` exits the whole function.
        val el = bundle["text/plain"] ?: return null
        return when (el) {
            is JsonPrimitive -> if (el.isString) el.content else null
            is JsonArray -> el.map { (it as? JsonPrimitive)?.content ?: return null }.joinToString("")
            else -> null
        }
    }
}
