/*
 * Resolves localized licensing texts from the messages.LicensingBundle bundle through one
 * DynamicBundle; title and messageWithoutHtml both build on message, then append a colon or strip
 * markup.
 */
package ru.sydevex.license.checker

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.LicensingBundle"

object LicensingResourceBundle {
    private val bundle = DynamicBundle(LicensingResourceBundle::class.java, BUNDLE)

    @Nls
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)

    /**
     * Appends a colon to the formatted message, so a text of "Expires" with no params becomes
     * "Expires:".
     */
    @Nls
    fun title(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = message(key, *params) + ":"

    /**
     * The text for a plain (non-HTML) dialog: line breaks become new lines and other tags are dropped.
     */
    @Nls
    fun messageWithoutHtml(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        message(key, *params).replace(Regex("<br\\s*/?>"), "\n").replace(Regex("<[^>]*>"), "")
}
