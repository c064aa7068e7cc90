package ru.sydevex.jupyter.vars

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.NotebookKernelSession
import ru.sydevex.jupyter.output.OutputTextExtractor

/**
 * Постраничный фетчер: один запуск **срезает** переменную в ядре (`df.iloc[off:off+n]` /
 * `arr[off:off+n]`) и возвращает только эту страницу.
 *
 * Формат транспорта: один `print(json.dumps({columns, rows, totalRows, offset}))`.
 *
 * [sliceScript]/[parse] не зависят от ядра и IDE.
 */
object DataPageFetcher {

    /** Строк на страницу по умолчанию. */
    const val PAGE_SIZE: Int = 100

    private const val TIMEOUT_MS = 8_000L

    /**
     * Extra keys in the kernel's reply are ignored. Missing keys fall back to DataPage defaults,
     * so an empty page decodes as well.
     */
    private val JSON = Json { ignoreUnknownKeys = true }

    /** Запрос страницы [offset]..[offset]+[pageSize) переменной [varName]. `null` — ядро не
     * ответило / сбой парсинга.
     * Вызов блокирующий — не для EDT. */
    fun fetchPage(
        session: NotebookKernelSession,
        varName: String,
        offset: Int,
        pageSize: Int = PAGE_SIZE,
    ): DataPage? {
        val result = session.executeBlocking(
            sliceScript(varName, offset, pageSize),
            TIMEOUT_MS,
            true,
        )
        // Any result other than CellRun.Done yields null. Only stream output is read, since the
        // script answers with a single print.
        val outputs = (result as? CellRun.Done)?.outputs ?: return null
        // Chunks are joined without separators, so JSON split across several stream outputs is
        // whole again. trim drops the newline that print appends.
        val text = outputs.filterIsInstance<Output.Stream>()
            .joinToString("") { OutputTextExtractor.extract(it).orEmpty() }
            .trim()
        return parse(text)
    }

    /** Парсер JSON-страницы; `null` для пустого ввода или при ошибке разбора. */
    fun parse(json: String): DataPage? {
        if (json.isBlank()) return null
        // Any decoding failure, including truncated or non-JSON text, becomes null instead of
        // propagating to the caller.
        return try {
            JSON.decodeFromString<DataPage>(json)
        } catch (_: Exception) {
            null
        }
    }

    /** Имя переменной как Python-строковый литерал в одинарных кавычках. */
    private fun pythonStringLiteral(varName: String): String =
        "'" + varName.replace("\\", "\\\\").replace("'", "\\'") + "'"

    /** Python-скрипт: dispatch по типу на ядре + структурированный JSON-ответ одним `print(...)`.
     * `_oide_*`-имена — в ядре, префикс убирает коллизии с именем пользовательской
     * переменной (она сама приходит кавычённой Python-строкой, не идентификатором).
     *
     * Ветки: DataFrame / Series (через `iloc[off:off+n]`) / всё остальное через
     * `numpy.asarray`: плоский массив (`ndim <= 1`) — одно значение на строку,
     * многомерный — заголовки generic (`"0".."N"`).
     *
     * JSON через `json.dumps`, не конкатенацией: значения ячеек произвольны
     * (кавычки, переносы строк, Юникод). */
    fun sliceScript(varName: String, offset: Int, pageSize: Int): String {
        // Backslashes are escaped before quotes so the added escapes are not doubled: a'b becomes
        // 'a\'b'. The name is only looked up in user_ns, never evaluated.
        val nameLit = pythonStringLiteral(varName)
        // offset and pageSize are Ints and go in verbatim. The helper is deleted after the call so
        // it does not remain in the user's namespace. Slicing past the end gives an empty page,
        // and a zero-dimensional value reports totalRows 0.
        return """
            |def _oide_data_page(_oide_name, _oide_off, _oide_n):
            |    import json as _oide_json
            |    _oide_v = get_ipython().user_ns.get(_oide_name)
            |    _oide_cols = []
            |    _oide_rows = []
            |    _oide_total = 0
            |    try:
            |        import pandas as _oide_pd
            |    except Exception:
            |        _oide_pd = None
            |    if _oide_pd is not None and isinstance(_oide_v, _oide_pd.DataFrame):
            |        _oide_total = int(len(_oide_v))
            |        _oide_cols = ['index'] + [str(_oide_c) for _oide_c in _oide_v.columns]
            |        _oide_page = _oide_v.iloc[_oide_off:_oide_off + _oide_n]
            |        for _oide_idx, _oide_r in _oide_page.iterrows():
            |            _oide_rows.append([str(_oide_idx)] + [str(_oide_r[_oide_c]) for _oide_c in _oide_v.columns])
            |    elif _oide_pd is not None and isinstance(_oide_v, _oide_pd.Series):
            |        _oide_total = int(len(_oide_v))
            |        _oide_name2 = str(_oide_v.name) if _oide_v.name is not None else 'value'
            |        _oide_cols = ['index', _oide_name2]
            |        _oide_page = _oide_v.iloc[_oide_off:_oide_off + _oide_n]
            |        for _oide_idx, _oide_val in _oide_page.items():
            |            _oide_rows.append([str(_oide_idx), str(_oide_val)])
            |    else:
            |        try:
            |            import numpy as _oide_np
            |            _oide_arr = _oide_np.asarray(_oide_v)
            |            _oide_total = int(_oide_arr.shape[0]) if _oide_arr.ndim >= 1 else 0
            |            _oide_page = _oide_arr[_oide_off:_oide_off + _oide_n]
            |            if _oide_arr.ndim <= 1:
            |                _oide_cols = ['0']
            |                _oide_rows = [[str(_oide_x)] for _oide_x in _oide_page]
            |            else:
            |                _oide_cols = [str(_oide_i) for _oide_i in range(int(_oide_arr.shape[1]))]
            |                _oide_rows = [[str(_oide_x) for _oide_x in _oide_row] for _oide_row in _oide_page]
            |        except Exception:
            |            pass
            |    print(_oide_json.dumps({'columns': _oide_cols, 'rows': _oide_rows, 'totalRows': _oide_total, 'offset': int(_oide_off)}))
            |_oide_data_page($nameLit, $offset, $pageSize)
            |del _oide_data_page
        """.trimMargin()
    }
}
