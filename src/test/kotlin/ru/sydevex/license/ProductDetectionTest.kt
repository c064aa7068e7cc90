/*
 * Checks product detection for several values of the host properties, restoring the originals
 * afterwards. detect sets both properties, loads OpenIdeProduct into a new class loader so
 * detection runs again, and reads the result through reflection as a name string.
 */
package ru.sydevex.license

import com.intellij.openapi.extensions.PluginId
import java.net.URLClassLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * The product is detected once per class loading from the host properties, so each case loads
 * OpenIdeProduct afresh.
 */
class ProductDetectionTest {
    private fun detect(prefix: String?, vendor: String?): String {
        // Original values, null when unset, are put back in finally so later tests see the
        // properties unchanged.
        val saved = listOf("idea.platform.prefix", "idea.vendor.name").associateWith { System.getProperty(it) }
        fun put(key: String, value: String?) = if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        put("idea.platform.prefix", prefix)
        put("idea.vendor.name", vendor)
        try {
            // The loader sees only the jars of OpenIdeProduct, the Kotlin stdlib (found via Unit)
            // and the platform (via PluginId). Its parent is the platform loader, so the class is
            // loaded anew rather than taken from the test's loader.
            val urls = listOf(OpenIdeProduct::class.java, Unit::class.java, PluginId::class.java).map { it.protectionDomain.codeSource.location }
            URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
                val product = loader.loadClass(OpenIdeProduct::class.java.name)
                // getCurrent is called with a null receiver, so it is static; the result is
                // compared by name because this class differs from the test's own copy.
                return product.getMethod("getCurrent").invoke(null).toString()
            }
        } finally {
            saved.forEach { (key, value) -> put(key, value) }
        }
    }

    @Test
    fun `the product follows the platform prefix and the vendor`() {
        // The OpenIdePro prefix alone gives OPENIDE_PRO. PyCharmCore or Idea need the OpenIDE
        // vendor; with another vendor, or with no prefix, the result is UNKNOWN.
        assertEquals("OPENIDE_PRO", detect("OpenIdePro", null))
        assertEquals("OPENIDEJE", detect("PyCharmCore", "OpenIDE"))
        assertEquals("OPENIDE", detect("Idea", "OpenIDE"))
        assertEquals("UNKNOWN", detect("PyCharmCore", "Other"))
        assertEquals("UNKNOWN", detect(null, "OpenIDE"))
    }
}
