/*
 * Selects the renewal dialog's title, description and bottom-row controls.
 */
package ru.sydevex.license.checker.licensing.free

enum class RenewalDialogMode {
    RENEWAL,

    EXPIRED,
}
