package ru.sydevex.jupyter.ui

/** Debugs the cell in step mode, line by line. */
class RunByLineAction : AbstractDebugCellAction(runByLine = true)
