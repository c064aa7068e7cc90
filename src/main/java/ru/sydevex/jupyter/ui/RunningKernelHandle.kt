package ru.sydevex.jupyter.ui

/**
 * A transport-agnostic view of an in-flight kernel.
 */
interface RunningKernelHandle {
    /** True while the kernel process is still running. */
    val isAlive: Boolean

    /** True while the kernel is busy. */
    val isBusy: Boolean

    /** Interrupt the kernel. */
    fun interrupt()
}
