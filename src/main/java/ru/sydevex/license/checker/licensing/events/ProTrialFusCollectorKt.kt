/*
 * Lists the allowed source values for upgrade and renewal dialog telemetry.
 */
package ru.sydevex.license.checker.licensing.events

internal val UPGRADE_SOURCES = listOf(
    "new_user", "promo_release", "toolbar", "paid_feature"
)

internal val RENEWAL_SOURCES = listOf(
    "banner", "trial_expired"
)
