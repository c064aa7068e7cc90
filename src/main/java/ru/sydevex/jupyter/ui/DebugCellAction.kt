package ru.sydevex.jupyter.ui

/**
 * "Debug Cell" — debugs the current cell only, not the whole file.
 */
class DebugCellAction : AbstractDebugCellAction(runByLine = false)
