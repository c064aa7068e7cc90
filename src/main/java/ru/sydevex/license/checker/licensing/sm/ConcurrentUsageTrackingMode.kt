/*
 * Tracking levels whose order values ConcurrentUsage.mode compares, keeping the higher one.
 */
package ru.sydevex.license.checker.licensing.sm

enum class ConcurrentUsageTrackingMode(val order: Int) {
  Off(0),
  Warn(1),
  Disable(2)
}
