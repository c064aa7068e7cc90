/*
 * Enabled only while the log system property is exactly "on".
 */
package ru.sydevex.license.checker.licensing.sm

object SubsLog {
  @JvmStatic
  val isEnabled: Boolean
    get() = "on" == System.getProperty(SubscriptionManager.STUDIO_SUBS_LOG)
}
