package ru.sydevex.jupyter.kernel

import ru.sydevex.jupyter.ipynb.Output

/** Итог выполнения ячейки. */
sealed interface CellRun {
    /** Завершилась (возможно с ошибкой в выходах). */
    data class Done(val outputs: List<Output>, val executionCount: Int?) : CellRun

    /** Выполнение отменено. */
    object Cancelled : CellRun

    /** Не выполнена или прервана; [message] — причина. */
    data class Aborted(val message: String) : CellRun
}
