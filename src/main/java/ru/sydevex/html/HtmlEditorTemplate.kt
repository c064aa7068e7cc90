package ru.sydevex.html

import com.intellij.openapi.project.Project

/**
 * An HTML page bundled with the plug-in under `/html/`, whose `${KEY}` parameters are filled by [addParam].
 * A parameter that was not added stays as written.
 */
class HtmlEditorTemplate(private val name: String) {

    private val params = LinkedHashMap<String, String>()

    fun addParam(key: String, value: String) {
        params[key] = value
    }

    /**
     * The text of the bundled ("internal") template for the page shown in the project.
     */
    fun createTextFromInternal(@Suppress("UNUSED_PARAMETER") project: Project): String {
        val text = HtmlEditorTemplate::class.java.getResourceAsStream("/html/$name")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalArgumentException("No bundled template $name")
        return params.entries.fold(text) { page, (key, value) -> page.replace("\${$key}", value) }
    }
}
