package ru.sydevex.jupyter.remote

/** Error talking to a remote Jupyter server or kernel. */
class RemoteKernelException(message: String) : RuntimeException(message)
