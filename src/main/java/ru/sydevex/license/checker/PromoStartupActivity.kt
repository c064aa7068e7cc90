/*
 * Shows the upgrade-to-Pro dialog, tagged as a promo release, at most once per application when a
 * project opens.
 */
package ru.sydevex.license.checker

import com.intellij.ide.util.runOnceForApp
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import ru.sydevex.license.checker.licensing.free.UpgradeSource
import ru.sydevex.license.checker.licensing.free.showUpgradeToProDialog
import ru.sydevex.license.checker.product.OpenIdeProduct

private const val PROMO_ID = "PromoStartupActivityRunOneForAppId"

/**
 * Promo startup activity that shows upgrade-to-Pro dialog once
 */
internal class PromoStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        // Checked before runOnceForApp, so a product without the upsell never marks PROMO_ID as
        // done.
        if (!OpenIdeProduct.current.showsProUpsell) return
        runOnceForApp(PROMO_ID) {
            showUpgradeToProDialog(project, UpgradeSource.PROMO_RELEASE)
        }
    }
}
