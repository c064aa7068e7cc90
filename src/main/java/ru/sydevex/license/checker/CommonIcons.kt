/*
 * Holds two 64-pixel SVG icons, loaded when the object initializes, and picks one of them for the
 * running product.
 */
package ru.sydevex.license.checker

import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * Commonly used icon holder
 *
 */
object CommonIcons {

    private fun load(path: String): Icon {
        return IconLoader.getIcon(path, javaClass)
    }

    @JvmField
    val PluginIcon_64_64: Icon = load("/icons/openidePro_64.svg")
    @JvmField
    val OpenIdeJeIcon_64_64: Icon = load("/icons/openideJe_64.svg")

    /**
     * Recomputed on every read, so it follows the current product; only OPENIDEJE gets its own
     * icon, and every other product gets the plugin icon.
     */
    val productIcon: Icon get() = when (OpenIdeProduct.current) {
        OpenIdeProduct.OPENIDEJE -> OpenIdeJeIcon_64_64
        else -> PluginIcon_64_64
    }
}
