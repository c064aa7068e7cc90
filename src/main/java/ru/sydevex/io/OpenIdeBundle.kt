/*
 * Looks up a localized message by key from messages.OpenIdeBundle and fills in the given
 * parameters.
 */
package ru.sydevex.io

import com.intellij.DynamicBundle

object OpenIdeBundle {
    fun message(key: String, vararg params: Any) = bundle.getMessage(key, *params)
    private val bundle = DynamicBundle(OpenIdeBundle::class.java, "messages.OpenIdeBundle")
}
