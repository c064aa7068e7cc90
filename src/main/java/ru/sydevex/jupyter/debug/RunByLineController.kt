package ru.sydevex.jupyter.debug

/**
 * Pure helper that decides whether to suppress a stop event under
 * Run-by-Line mode — when the kernel-reported frame location is outside the
 * cell currently executing.
 */
object RunByLineController {

    /**
     * Returns `true` when the kernel's paused frame path differs from the
     * path of the cell currently running.
     */
    fun shouldSuppress(framePath: String?, cellSourcePath: String?): Boolean {
        // No known target cell — don't suppress.
        if (cellSourcePath == null) return false
        // Exact string comparison, so two spellings of the same file's path count as different and
        // suppress the stop.
        return framePath != cellSourcePath
    }
}
