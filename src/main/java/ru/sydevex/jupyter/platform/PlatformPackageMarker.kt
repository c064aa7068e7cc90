package ru.sydevex.jupyter.platform

/**
 * Marker class for the `ru.sydevex.jupyter.platform` package.
 */
internal class PlatformPackageMarker
