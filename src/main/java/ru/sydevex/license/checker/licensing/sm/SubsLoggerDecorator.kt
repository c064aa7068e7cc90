/*
 * Wraps a Logger so logging blocks run only while SubsLog is enabled; the companion and top-level
 * helpers instead run blocks on a class- or category-named logger unconditionally.
 */
package ru.sydevex.license.checker.licensing.sm

import com.intellij.openapi.diagnostic.Logger

class SubsLoggerDecorator(private val myLogger: Logger) {
  val isEnabled: Boolean
    get() = SubsLog.isEnabled

  /**
   * When disabled, the block is skipped entirely, so any message building inside it costs nothing.
   */
  operator fun invoke(operation: Logger.() -> Unit) {
    if (isEnabled) {
      myLogger.operation()
    }
  }

  companion object {
    inline fun <reified T> log(operation: Logger.() -> Unit) {
      Logger.getInstance(T::class.java).operation()
    }
  }

}

inline fun <reified T> subsLog(operation: Logger.() -> Unit) = Logger.getInstance(T::class.java).operation()
inline fun subsLog(category: String, operation: Logger.() -> Unit) = Logger.getInstance(category).operation()
