package ru.sydevex.jupyter.remote

/**
 * A kernel running on a Jupyter server: its id and the kernelspec name it was started from.
 */
data class RemoteKernel(val id: String, val name: String)
