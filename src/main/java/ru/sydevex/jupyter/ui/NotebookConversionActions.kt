package ru.sydevex.jupyter.ui

/** Requestor for the file writes made by the conversion actions. */
internal object NotebookConversionActions
