package ru.sydevex.jupyter.kernel

/**
 * Результат `complete_request` после парсинга `complete_reply` через [CompleteMessages.parse].
 */
data class CompleteResult(
    val matches: List<String>,
    val cursorStart: Int,
    val cursorEnd: Int,
)
