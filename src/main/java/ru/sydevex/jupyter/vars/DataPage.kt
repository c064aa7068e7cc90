package ru.sydevex.jupyter.vars

import kotlinx.serialization.Serializable

/**
 * Одна страница данных (pandas-DataFrame / Series / массив) в табличном виде.
 * Ячейки приходят уже как строки (`str(value)`), поэтому модель таблицы одинаковая
 * для любого типа.
 *
 * @property columns заголовки столбцов; для Series — первый столбец `index`, второй — имя Series.
 * @property rows значения ячеек страницы (строки), в том же порядке, что [columns].
 * @property totalRows полный размер (len по первой оси) — для полосы прокрутки.
 * @property offset смещение (0-based) этой страницы.
 */
@Serializable
data class DataPage(
    val columns: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val totalRows: Int = 0,
    val offset: Int = 0,
)
