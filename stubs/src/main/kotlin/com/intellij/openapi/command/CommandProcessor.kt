// Stand-in for the IntelliJ Platform: runs document changes outside the undo history.
package com.intellij.openapi.command

class CommandProcessor private constructor() {
    /** Runs [runnable] now, as no undo step of its own. */
    fun runUndoTransparentAction(runnable: Runnable) = runnable.run()

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
