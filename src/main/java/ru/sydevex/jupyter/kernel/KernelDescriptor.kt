package ru.sydevex.jupyter.kernel

/**
 * How to launch a kernel: the argv that starts the Jupyter-protocol endpoint
 * plus the environment it needs.
 *
 * A [KernelDescriptor] is pure data — it does no spawning itself.
 */
data class KernelDescriptor(
    /** Stable kernel id. */
    val name: String,
    /** Human-readable kernel name shown in the picker. */
    val displayName: String,
    /** Programming language the kernel executes, e.g. `python`. */
    val language: String,
    /** Command that starts the Jupyter kernel endpoint. */
    val argv: List<String>,
    /** Extra environment for the spawn. */
    val env: Map<String, String> = emptyMap(),
    /** Kernelspec resource directory; empty if none. */
    val resourceDir: String = "",
)
