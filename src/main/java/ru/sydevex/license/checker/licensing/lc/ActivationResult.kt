/*
 * Enumerates outcomes of an activation attempt, each carrying a user-facing message looked up in
 * the licensing bundle once, when the enum class is initialized.
 */
package ru.sydevex.license.checker.licensing.lc

import org.jetbrains.annotations.Nls
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.product.OpenIdeProduct

enum class ActivationResult(val errorMessage: String) {

  @Nls ACTIVATION_FAILED(LicensingResourceBundle.message("SM.acFa")),
  @Nls SERVER_NOT_RESPOND(LicensingResourceBundle.message("SM.acSeNoRe")),
  @Nls INVALID_SUBSCRIPTION(LicensingResourceBundle.message("SM.invSub")),
  /**
   * The message embeds the current product's display name as of that initialization.
   */
  @Nls WRONG_PRODUCT(LicensingResourceBundle.message("SM.wrongProduct", OpenIdeProduct.current.displayName)),
  SUCCESS("")
}

fun ActivationResult.success() = ActivationResult.SUCCESS == this
