/*
 * Answers license questions through an external license service, choosing between its
 * plugin-scoped API and an older plugin-less one. Each check goes through onChecker, which tries
 * the plugin-scoped call first. After a LinkageError, a shared flag sends that call and every
 * later one in the session to the older API. A sandbox marked by one enabled plugin counts as
 * licensed and shows no dialog.
 */
package ru.sydevex.jupyter.license

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import ru.sydevex.license.checker.licensing.LicenseService
import ru.sydevex.license.checker.product.OpenIdeProduct

class LicenseAdapterServiceImpl : LicenseAdapterService {

    override fun hasActiveLicence(): Boolean {
        if (isDevSandbox()) return true
        return onChecker(
            modern = { Checker13.hasActiveLicence(PLUGIN) },
            legacy = { LicenseService.getInstance().hasActiveLicense() }
        )
    }

    override fun hasLicense(): Boolean {
        if (isDevSandbox()) return true
        return onChecker(
            modern = { Checker13.hasLicence(PLUGIN) },
            legacy = { LicenseService.getInstance().hasLicense() }
        )
    }

    override fun showLicenseDialogIfNeeded(project: Project): Boolean {
        // Unlike the checks, this call goes straight to the plugin-scoped signature rather than
        // through onChecker.
        if (isDevSandbox()) return false
        return LicenseService.getInstance().showLicenseDialogIfNeeded(project, PLUGIN)
    }

    private fun isDevSandbox(): Boolean {
        if (PluginManager.getInstance().findEnabledPlugin(DEV_STUB_PLUGIN_ID) == null) return false
        // When the marker plugin is enabled, the plugin-scoped path counts the sandbox only if the
        // current product does not require a license; the older path cannot tell and always counts
        // it.
        return onChecker(
            modern = { !Checker13.productRequiresLicence() },
            legacy = { true }
        )
    }

    private fun onChecker(modern: () -> Boolean, legacy: () -> Boolean): Boolean {
        if (legacyChecker) return legacy()
        return try {
            modern()
        } catch (e: LinkageError) {
            legacyChecker = true
            LOG.warn("OpenIDE License Checker predates 0.0.13 (no plugin-scoped API / product model): " +
                "falling back to the plugin-less licence check for the rest of this session. " +
                "Product-specific plugin entitlement is not evaluated there.", e)
            legacy()
        }
    }

    /**
     * The 0.0.13 plugin-scoped API, kept in a separate object; a [LinkageError] from it
     * switches [onChecker] to the legacy path.
     */
    private object Checker13 {
        fun hasActiveLicence(plugin: PluginId): Boolean = LicenseService.getInstance().hasActiveLicense(plugin)
        fun hasLicence(plugin: PluginId): Boolean = LicenseService.getInstance().hasLicense(plugin)
        fun productRequiresLicence(): Boolean = OpenIdeProduct.current.requiresLicense
    }

    companion object {
        private val LOG = Logger.getInstance(LicenseAdapterServiceImpl::class.java)
        private val PLUGIN = PluginId.getId(PLUGIN_ID)
        private val DEV_STUB_PLUGIN_ID = PluginId.getId("ru.sydevex.dev.paid-module-alias")

        @Volatile private var legacyChecker = false
    }
}
