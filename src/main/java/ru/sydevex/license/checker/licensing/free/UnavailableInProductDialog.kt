/*
 * Tells the user that a plugin is not available in the current product, in an information dialog
 * with a single OK button. The message includes the plugin name, the product display name and the
 * store URL.
 */
package ru.sydevex.license.checker.licensing.free

import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.product.OpenIdeProduct

fun showUnavailableInProductDialog(project: Project, pluginId: PluginId) {
    val product = OpenIdeProduct.current
    val plugin = PluginManagerCore.getPlugin(pluginId)
    // Falls back to the raw plugin id when no plugin matches. The lookup runs on the caller's
    // thread, and only the dialog is deferred.
    val pluginName = plugin?.name ?: pluginId.idString

    invokeLater {
        Messages.showIdeaMessageDialog(
            project,
            LicensingResourceBundle.message(
                "product.unavailable.message",
                pluginName,
                product.displayName,
                product.storeUrl,
            ),
            LicensingResourceBundle.message("product.unavailable.title", product.displayName),
            arrayOf(Messages.getOkButton()),
            0,
            AllIcons.General.InformationDialog,
            null,
        )
    }
}
