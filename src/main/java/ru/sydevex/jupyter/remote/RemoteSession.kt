package ru.sydevex.jupyter.remote

/**
 * One session a server holds: its id, the notebook path it is bound to, and the kernel it runs.
 */
data class RemoteSession(val id: String, val path: String, val kernel: RemoteKernel)
