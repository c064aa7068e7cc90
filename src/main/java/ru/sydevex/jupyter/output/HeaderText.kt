package ru.sydevex.jupyter.output

/**
 * Header text together with whether HTML rendering is disabled for it.
 * Pure data — no UI types.
 */
data class HeaderText(val text: String, val htmlDisabled: Boolean)
