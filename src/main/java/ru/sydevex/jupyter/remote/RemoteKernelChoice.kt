package ru.sydevex.jupyter.remote

import ru.sydevex.jupyter.kernel.KernelDescriptor

/**
 * What the launch dialog offers for a remote kernel: start a new one (spawning on the Jupyter
 * server) from a kernelspec, or attach to a kernel that is already running there.
 */
sealed interface RemoteKernelChoice {
    /** Start a fresh kernel on the Jupyter server from this kernelspec. */
    data class New(val spec: KernelDescriptor) : RemoteKernelChoice

    /** Attach to a kernel already running on the Jupyter server. */
    data class Existing(val kernel: RemoteKernel) : RemoteKernelChoice

    companion object {
        /**
         * Builds the launch-dialog choice list: every kernelspec first (the default one first, the rest
         * sorted by display name ignoring case), then the server's already-running kernels.
         */
        fun build(specs: RemoteKernelspecs, running: List<RemoteKernel>): List<RemoteKernelChoice> {
            // If defaultName matches no spec, default is empty and every spec is sorted; specs
            // sharing the default name all stay first, in server order.
            val (default, rest) = specs.specs.partition { it.name == specs.defaultName }
            // The sort is stable, so names equal ignoring case keep server order.
            return (default + rest.sortedBy { it.displayName.lowercase() }).map(::New) + running.map(::Existing)
        }

        /**
         * Whether the launch dialog can be skipped entirely: only when exactly one choice is offered.
         * Anything else shows the dialog.
         */
        fun autoPick(choices: List<RemoteKernelChoice>): RemoteKernelChoice? =
            choices.singleOrNull()
    }
}
