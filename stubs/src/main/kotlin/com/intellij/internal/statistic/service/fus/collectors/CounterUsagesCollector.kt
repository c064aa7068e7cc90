// Stand-in for the IntelliJ Platform: a collector of usage-statistics events logged as they happen.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
    abstract fun getGroup(): EventLogGroup?
}
