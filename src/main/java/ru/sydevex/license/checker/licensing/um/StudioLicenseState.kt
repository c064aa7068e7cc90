/*
 * Only Default keeps the paid features on, so isStudioFeaturesAvailable is false for Limited.
 */
package ru.sydevex.license.checker.licensing.um

/**
 * Limited is set when another instance uses the same licence and wins; the paid features are then off.
 */
enum class StudioLicenseState {
    Default,
    Limited;

    fun isStudioFeaturesAvailable(): Boolean = this == Default
}
