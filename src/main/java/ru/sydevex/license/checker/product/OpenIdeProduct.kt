package ru.sydevex.license.checker.product

import com.intellij.openapi.extensions.PluginId
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmField

private const val LICENSE_CODE_PRO = "OP"
private const val LICENSE_CODE_JE = "OJ"

/**
 * The OpenIDE product this build is running as, detected from the platform
 * prefix and vendor system properties.
 */
enum class OpenIdeProduct(
    val displayName: String,

    val platformProductCode: String,

    /** License code of this product. */
    val licenseCode: String,

    /** Whether this product needs a license. */
    val requiresLicense: Boolean,

    val showsProUpsell: Boolean,

    val trialSupported: Boolean,

    val usesProTrialFunnel: Boolean,

    val storeUrl: String,

    /**
     * `null` means entitled to every plugin (OpenIDE Pro); empty means entitled
     * to none; a non-empty set lists the entitled plugin ids.
     */
    private val entitledPlugins: Set<String>?,
) {
    OPENIDE(
        displayName = "OpenIDE",
        platformProductCode = "IC",
        licenseCode = LICENSE_CODE_PRO,
        requiresLicense = false,
        showsProUpsell = true,
        trialSupported = true,
        usesProTrialFunnel = true,
        storeUrl = "https://sydevex.ru/pro",
        entitledPlugins = emptySet(),
    ),

    OPENIDE_PRO(
        displayName = "OpenIDE Pro",
        platformProductCode = "IC",
        licenseCode = LICENSE_CODE_PRO,
        requiresLicense = true,
        showsProUpsell = false,
        trialSupported = true,
        usesProTrialFunnel = true,
        storeUrl = "https://sydevex.ru/pro",
        entitledPlugins = null,
    ),

    OPENIDEJE(
        displayName = "OpenIDEJE",
        platformProductCode = "PC",
        licenseCode = LICENSE_CODE_JE,
        requiresLicense = true,
        showsProUpsell = false,
        trialSupported = true,
        usesProTrialFunnel = false,
        storeUrl = "https://sydevex.ru",
        entitledPlugins = setOf("ru.sydevex.jupyter"),
    ),

    /**
     * Fallback: needs no license, offers no trial or upsell, and entitles no plugins.
     */
    UNKNOWN(
        displayName = "OpenIDE",
        platformProductCode = "IC",
        licenseCode = LICENSE_CODE_PRO,
        requiresLicense = false,
        showsProUpsell = false,
        trialSupported = false,
        usesProTrialFunnel = true,
        storeUrl = "https://sydevex.ru/pro",
        entitledPlugins = emptySet(),
    ),
    ;

    /** True when a license-bearing plugin with this [pluginId] is covered by this product. */
    fun isPluginEntitled(pluginId: PluginId): Boolean {
        // Products that need no license entitle nothing, so OPENIDE and UNKNOWN always return
        // false.
        if (!requiresLicense) return false
        // A null set means every plugin, so OPENIDE_PRO is true for any id; OPENIDEJE is true only
        // for "ru.sydevex.jupyter".
        return entitledPlugins?.contains(pluginId.idString) ?: true
    }

    /**
     * [current] uses PUBLICATION, so concurrent first reads may each run detect; only the first
     * published result is kept.
     */
    companion object {
        /** The legacy license code. */
        @JvmField
        val LEGACY_LICENSE_CODE = LICENSE_CODE_PRO

        /** The edition this build is running as. Detected once, stable for the JVM's lifetime. */
        @JvmStatic
        val current: OpenIdeProduct by lazy(LazyThreadSafetyMode.PUBLICATION, ::detect)

        private const val PLATFORM_PREFIX_KEY = "idea.platform.prefix"
        private const val VENDOR_NAME_KEY = "idea.vendor.name"
        private const val OPENIDE_VENDOR = "OpenIDE"
        private const val IDEA_CE_PREFIX = "Idea"
        private const val OPENIDE_PRO_PREFIX = "OpenIdePro"
        private const val PYCHARM_CORE_PREFIX = "PyCharmCore"

        private fun detect(): OpenIdeProduct {
            val prefix = System.getProperty(PLATFORM_PREFIX_KEY)
            val vendor = System.getProperty(VENDOR_NAME_KEY)

            // The Pro prefix wins regardless of the vendor property.
            if (prefix == OPENIDE_PRO_PREFIX) return OPENIDE_PRO
            // Every other edition needs the OpenIDE vendor; an unset vendor also yields UNKNOWN.
            if (vendor != OPENIDE_VENDOR) return UNKNOWN

            // For example, vendor "OpenIDE" with prefix "PyCharmCore" gives OPENIDEJE, and an
            // unset prefix gives UNKNOWN.
            return when (prefix) {
                PYCHARM_CORE_PREFIX -> OPENIDEJE
                IDEA_CE_PREFIX -> OPENIDE
                else -> UNKNOWN
            }
        }
    }
}
