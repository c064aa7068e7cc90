package ru.sydevex.jupyter.kernel

/**
 * Derived kernel-state logic, kept next to the states it derives.
 */
public object KernelStatePolicy {
    /**
     * msg types excluded from "is a real execution activity".
     * A message type is "activity" iff it is NOT in this set.
     */
    private val NON_ACTIVITY_MSG_TYPES = setOf(
        "status", "comm_msg", "comm_open", "comm_close", "comm_info_reply",
    )

    /**
     * Pure derivation of [KernelState]. [lastIopubState] is the last iopub status observed.
     */
    public fun derive(isAlive: Boolean, isBusy: Boolean, lastIopubState: KernelState): KernelState {
        // Death wins over every other signal, including a pending busy flag.
        if (!isAlive) return KernelState.DEAD
        // Local busy outranks iopub STARTING: isBusy=true with STARTING gives BUSY.
        if (isBusy || lastIopubState == KernelState.BUSY) return KernelState.BUSY
        if (lastIopubState == KernelState.STARTING) return KernelState.STARTING
        // A stale DEAD iopub state on a live kernel reads as IDLE.
        return KernelState.IDLE
    }

    /** Real execution activity = any msg type that is NOT in [NON_ACTIVITY_MSG_TYPES]. */
    public fun isActivity(msgType: String): Boolean = msgType !in NON_ACTIVITY_MSG_TYPES
}
