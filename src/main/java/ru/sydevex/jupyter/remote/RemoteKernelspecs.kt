package ru.sydevex.jupyter.remote

import ru.sydevex.jupyter.kernel.KernelDescriptor

/**
 * A server's kernelspecs plus the name of the one it reports as its default.
 */
data class RemoteKernelspecs(val defaultName: String?, val specs: List<KernelDescriptor>)
