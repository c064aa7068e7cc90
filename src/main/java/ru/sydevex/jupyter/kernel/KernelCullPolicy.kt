package ru.sydevex.jupyter.kernel

/**
 * Политика сворачивания (cull) kernel'ов пула: idle-cull и overflow-cull.
 * Ядро с открытым файл-табом (`editorOpen`) или занятое выполнением
 * (`isBusy`) не трогается.
 *
 * Чистая функция — юнит-тестируемая без IDE.
 */
internal object KernelCullPolicy {

    /** One poolable kernel. [lastActivityMs] — время последней активности ядра.
     *  [isBusy] — ядро сейчас выполняет ячейку; кулер его не трогает —
     *  см. [overflowCulls]. */
    data class Candidate(
        val key: String,
        val lastActivityMs: Long,
        val editorOpen: Boolean,
        val isBusy: Boolean,
    )

    /** Idle-cull: ядро без открытого таба, простоявшее дольше [idleMs],
     *  сворачивается. Открытое ([editorOpen]) или занятое ([isBusy]) ядро,
     *  либо выключенный [idleMs] (≤ 0), не трогается.
     */
    fun shouldIdleCull(editorOpen: Boolean, isBusy: Boolean, idleMs: Long, idleForMs: Long): Boolean =
        idleMs > 0 && !editorOpen && !isBusy && idleForMs > idleMs

    /** Overflow-cull: при превышении [max] — ключи самых давно не активных
     *  ядер без открытого таба и не занятых, столько, чтобы уложиться в лимит.
     *  Если таких не хватает, пул остаётся выше лимита. [max] ≤ 0 или
     *  пул ≤ лимита → сворачивать нечего. */
    fun overflowCulls(all: List<Candidate>, max: Int): List<String> {
        // Checking size first keeps excess positive, so take never gets a negative count.
        if (max <= 0 || all.size <= max) return emptyList()
        // Только без открытого таба и не занятые.
        val excess = all.size - max
        // Oldest activity goes first, and sortedBy is stable, so ties keep input order. For
        // example, with six kernels and max 4 the excess is 2. If only one is closed and not busy,
        // one key is returned and the pool stays at five.
        return all.asSequence()
            .filter { !it.editorOpen && !it.isBusy }
            .sortedBy { it.lastActivityMs }
            .take(excess)
            .map { it.key }
            .toList()
    }
}
