// Stand-in for the IntelliJ Platform: a component that gives data to the actions run from it.
package com.intellij.openapi.actionSystem

import java.awt.Component

fun interface UiDataProvider {
    fun uiDataSnapshot(sink: DataSink)

    companion object {
        /** The data of [component] and the components around it (the nearest provider's value wins). */
        @JvmStatic
        fun dataContextOf(component: Component?): DataContext {
            val values = HashMap<String, Any>()
            val sink = object : DataSink {
                override fun <T : Any> set(key: DataKey<T>, data: T?) {
                    if (data != null) values.putIfAbsent(key.name, data)
                }
            }
            var c = component
            while (c != null) {
                (c as? UiDataProvider)?.uiDataSnapshot(sink)
                c = c.parent
            }
            return DataContext { values[it] }
        }
    }
}

/**
 * Only set is declared here; the platform's DataSink also offers setNull and lazy.
 */
interface DataSink {
    operator fun <T : Any> set(key: DataKey<T>, data: T?)
}
