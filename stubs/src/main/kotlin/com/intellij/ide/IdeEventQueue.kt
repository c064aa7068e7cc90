// Stand-in for the IntelliJ Platform: the UI event queue's view of the user: how long since the last key or mouse input.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

class IdeEventQueue private constructor() {
    @Volatile
    private var lastInput = System.currentTimeMillis()

    init {
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().addAWTEventListener({ lastInput = System.currentTimeMillis() }, AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK)
        }
    }

    /** Milliseconds since the last key or mouse input (since start when there was none). */
    fun getIdleTime(): Long = System.currentTimeMillis() - lastInput

    companion object {
        private val queue by lazy { IdeEventQueue() }

        @JvmStatic
        fun getInstance(): IdeEventQueue = queue
    }
}
