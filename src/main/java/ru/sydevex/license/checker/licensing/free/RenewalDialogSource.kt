/*
 * Where a renewal dialog was opened, with its telemetry key.
 */
package ru.sydevex.license.checker.licensing.free

enum class RenewalDialogSource(val telemetryKey: String) {
    BANNER("banner"),
    TRIAL_EXPIRED("trial_expired"),
}
