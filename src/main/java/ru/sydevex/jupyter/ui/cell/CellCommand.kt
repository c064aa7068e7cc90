package ru.sydevex.jupyter.ui.cell

/** A command that can be applied to a notebook cell. */
enum class CellCommand { ADD_ABOVE, ADD_BELOW, DELETE, TO_CODE, TO_MARKDOWN, TO_RAW, COPY, CUT, PASTE }
