/*
 * Works out the concurrent-usage tracking mode from a system property, never letting it fall below
 * the default Warn level.
 */
package ru.sydevex.license.checker.licensing.sm

object ConcurrentUsage {
    const val SKIP_INITIAL_CHECKS = 2
    const val HEADER_KEY = "Concurrent-Usage-Count"

    // Name of the system property that selects the tracking mode
    private val STUDIO_SUBS_CONCURRENT_USAGE =
        byteArrayOf(
            111,
            112,
            101,
            110,
            105,
            100,
            101,
            46,
            115,
            117,
            98,
            115,
            46,
            99,
            111,
            110,
            99,
            117,
            114,
            114,
            101,
            110,
            116,
            45,
            117,
            115,
            97,
            103,
            101,
        ).toString(Charsets.UTF_8)

    val DEFAULT_MODE = ConcurrentUsageTrackingMode.Warn

    /**
     * Read again on every access and keeps the higher order of the property's mode and
     * DEFAULT_MODE; for example "off" gives maxOf(Off(0), Warn(1)) = Warn, "disable" gives
     * Disable, and unset gives Warn.
     */
    val mode: ConcurrentUsageTrackingMode
        get() = maxOf(System.getProperty(STUDIO_SUBS_CONCURRENT_USAGE).getMode(), DEFAULT_MODE, compareBy { it.order })
}

/**
 * Only exact lowercase matches count; null, meaning the property is unset, and any other text,
 * including other casings, fall back to DEFAULT_MODE.
 */
private fun String?.getMode() =
    when (this) {
        "off" -> ConcurrentUsageTrackingMode.Off
        "warn" -> ConcurrentUsageTrackingMode.Warn
        "disable" -> ConcurrentUsageTrackingMode.Disable
        else -> ConcurrentUsage.DEFAULT_MODE
    }
