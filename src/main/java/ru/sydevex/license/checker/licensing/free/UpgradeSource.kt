/*
 * Where an upgrade offer was triggered, each with a telemetry key.
 */
package ru.sydevex.license.checker.licensing.free

enum class UpgradeSource(val telemetryKey: String) {
    NEW_USER("new_user"),
    PROMO_RELEASE("promo_release"),
    TOOLBAR("toolbar"),
    PAID_FEATURE("paid_feature"),
}
