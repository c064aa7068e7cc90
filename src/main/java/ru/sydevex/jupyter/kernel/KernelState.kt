package ru.sydevex.jupyter.kernel

/** UI-visible kernel state. */
public enum class KernelState(public val display: String) {
    /** Starting up, no idle/busy status observed yet. */
    STARTING("Starting"),

    /** Started and idle. */
    IDLE("Idle"),

    /** Executing a request. */
    BUSY("Busy"),

    /** Not alive. */
    DEAD("Dead"),
}
