// Stand-in for the IntelliJ Platform: picks a name that a condition accepts by numbering a default one.
package com.intellij.util.text

import com.intellij.openapi.util.Condition

object UniqueNameGenerator {
    /** [defaultName] if [validator] accepts it, else "defaultName (2)", "defaultName (3)"… the first it accepts. */
    @JvmStatic
    fun generateUniqueName(defaultName: String, validator: Condition<in String>): String {
        if (validator.value(defaultName)) return defaultName
        var i = 2
        while (!validator.value("$defaultName ($i)")) i++
        return "$defaultName ($i)"
    }
}
