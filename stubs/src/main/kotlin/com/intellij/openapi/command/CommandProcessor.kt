// Stand-in for the IntelliJ Platform: runs document changes as commands (the stand-in keeps no undo history).
package com.intellij.openapi.command

class CommandProcessor private constructor() {
    /** Runs [runnable] now; with no undo history there is nothing it should be left out of. */
    fun runUndoTransparentAction(runnable: Runnable) = runnable.run()

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
