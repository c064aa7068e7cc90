// Stand-in for the IntelliJ Platform: the listener told when the look and feel changes.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
    fun lookAndFeelChanged(source: LafManager)

    companion object {
        @JvmField
        val TOPIC: Topic<LafManagerListener> = Topic(LafManagerListener::class.java)
    }
}

/** The look-and-feel manager a [LafManagerListener] hears from. */
abstract class LafManager
