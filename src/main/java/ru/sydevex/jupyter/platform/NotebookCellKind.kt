/*
 * Kinds of notebook cell that the resolver reports.
 */
package ru.sydevex.jupyter.platform

enum class NotebookCellKind { CODE, MARKDOWN, RAW }
