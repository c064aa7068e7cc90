package ru.sydevex.jupyter.platform

/**
 * Value object describing a single notebook cell: its ordinal position, kind, line range
 * within the source file, and lazily computed text body.
 */
class NotebookCellInfo(
    val ordinal: Int,
    val kind: NotebookCellKind,
    val firstLine: Int,
    val lastLine: Int,
    contentTextSupplier: () -> String,
) {
    /**
     * With SYNCHRONIZED mode, the supplier runs at most once, even under concurrent first reads.
     * Every later read returns the cached text.
     */
    val contentText: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED, contentTextSupplier)

    /** Convenience constructor for when the caller already has the text in hand. */
    constructor(
        ordinal: Int,
        kind: NotebookCellKind,
        firstLine: Int,
        lastLine: Int,
        contentText: String,
    ) : this(ordinal, kind, firstLine, lastLine, { contentText })
}
