// Stand-in for the IntelliJ Platform: extensions registered for a language (plugin.xml `language` attribute).
package com.intellij.lang

import com.intellij.ide.plugins.attr
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import java.util.concurrent.ConcurrentHashMap

open class LanguageExtension<T : Any>(val name: String) {
    private val created = ConcurrentHashMap<Any, Any>()

    /** Those registered for [language] or a language it derives from (nearest first), then those for "any". */
    fun allForLanguage(language: Language): List<T> {
        val decls = ExtensionsRegistry.declarations(name)
        val ids = generateSequence(language) { it.baseLanguage }.map { it.id }.toList() + "any"
        return ids.flatMap { id -> decls.filter { (it.element.attr("language") ?: "any") == id } }.mapNotNull { d ->
            @Suppress("UNCHECKED_CAST")
            runCatching {
                created.getOrPut(d) { HostReflection.newInstance(Class.forName(d.implementationClassName, true, d.plugin.classLoader)) } as T
            }.onFailure { System.err.println("[host] $name extension not loaded: $it") }.getOrNull()
        }
    }

    fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()
}

object LanguageParserDefinitions : LanguageExtension<ParserDefinition>("com.intellij.lang.parserDefinition")
