/*
 * Maps each completion match to the text a lookup inserts, trimming a leading qualifier that the
 * cursor range already covers, then drops blanks and duplicates while keeping their order.
 */
package ru.sydevex.jupyter.pylang

import ru.sydevex.jupyter.kernel.CompleteResult

/**
 * Turns a kernel's `complete_reply` into lookup strings for the name being typed.
 */
internal object KernelCompletionLookups {

    /**
     * Each match replaces the text from `cursor_start` to `cursor_end`. When that text holds a qualifier
     * (`os.pa` → `os.path`), the lookup only replaces the name after the last dot, so the qualifier is cut off;
     * a dot beyond the replaced text (`fo` → `foo.txt`) is part of the name and stays. Blank and repeated
     * matches are dropped, keeping the kernel's order.
     */
    fun build(result: CompleteResult): List<String> {
        val replaced = result.cursorEnd - result.cursorStart
        return result.matches
            .map { match ->
                val nameStart = match.lastIndexOf('.') + 1
                // With `np.ar` replaced (5 chars) and the match `np.array`, nameStart is 3, which
                // lies in 1..5, so the lookup is `array`; a match with no dot gives nameStart 0,
                // outside the range, and stays whole.
                if (nameStart in 1..replaced) match.substring(nameStart) else match
            }
            .filter { it.isNotBlank() }
            .distinct()
    }
}
