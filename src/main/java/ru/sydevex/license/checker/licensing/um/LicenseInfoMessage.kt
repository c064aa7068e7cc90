package ru.sydevex.license.checker.licensing.um

/**
 * What one instance tells its peers about its licence use.
 */
data class LicenseInfoMessage(
    val state: StudioLicenseState?,
    val user: String?,
)
