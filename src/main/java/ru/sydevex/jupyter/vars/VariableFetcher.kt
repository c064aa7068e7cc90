package ru.sydevex.jupyter.vars

import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.NotebookKernelSession
import ru.sydevex.jupyter.output.OutputTextExtractor

/**
 * Reads the active notebook kernel's namespace by running a small introspection
 * script through the ordinary execution path ([NotebookKernelSession.executeBlocking])
 * and parsing the JSON it prints back out of the stream outputs.
 *
 * **Python-only**: the introspection script targets IPython (`get_ipython().user_ns`,
 * with a `globals()` fallback).
 *
 * [fetch] blocks up to its timeout - never call it from the EDT.
 */
object VariableFetcher {

    /**
     * Bounds how long fetch blocks; a run still going at the limit is not Done, so fetch returns
     * an empty list.
     */
    private const val INTROSPECT_TIMEOUT_MS = 5_000L

    /**
     * Lets KernelVariable ignore extra keys the script may emit, instead of failing the whole
     * list.
     */
    private val JSON = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    /**
     * Wrapped in a def so intermediate names (`_oide_out`, `_oide_pv` ...) don't
     * leak into the listing they're producing. A per-object `try` keeps one
     * exotic `__repr__` from killing the whole pass.
     */
    val INTROSPECT_SCRIPT: String = """
        def _oide_list_vars():
            import json as _oide_json
            try:
                _oide_ns = get_ipython().user_ns
            except Exception:
                _oide_ns = dict(globals())
            _oide_skip = {'module', 'function', 'builtin_function_or_method', 'method', 'type', 'ABCMeta'}
            _oide_out = []
            for _oide_n, _oide_v in list(_oide_ns.items()):
                if _oide_n.startswith('_') or _oide_n in ('In', 'Out', 'exit', 'quit', 'get_ipython'):
                    continue
                _oide_tn = type(_oide_v).__name__
                if _oide_tn in _oide_skip:
                    continue
                _oide_size = None
                try:
                    if hasattr(_oide_v, 'shape'):
                        _oide_size = 'x'.join(str(_oide_d) for _oide_d in _oide_v.shape)
                    elif hasattr(_oide_v, '__len__'):
                        _oide_size = str(len(_oide_v))
                except Exception:
                    pass
                try:
                    _oide_pv = repr(_oide_v)
                    if len(_oide_pv) > 200:
                        _oide_pv = _oide_pv[:197] + '...'
                except Exception:
                    _oide_pv = '<unrepresentable>'
                _oide_out.append({'name': _oide_n, 'type': _oide_tn, 'size': _oide_size,
                                  'preview': _oide_pv,
                                  'hasViewer': _oide_tn in ('DataFrame', 'Series', 'ndarray')})
            print(_oide_json.dumps(_oide_out))
        _oide_list_vars()
        del _oide_list_vars
    """.trimIndent()

    /**
     * Blocking - call off-EDT. Returns an empty list when the run didn't finish
     * or its output isn't valid JSON.
     */
    fun fetch(session: NotebookKernelSession): List<KernelVariable> {
        val run = session.executeBlocking(INTROSPECT_SCRIPT, INTROSPECT_TIMEOUT_MS, hidden = true)
        // Only a CellRun.Done carries outputs; any other result leaves stdout null. Stream chunks
        // are joined with no separator so a JSON line split across chunks comes back whole.
        val stdout = (run as? CellRun.Done)?.outputs
            ?.filterIsInstance<Output.Stream>()
            ?.joinToString("") { OutputTextExtractor.extract(it).orEmpty() }
        // Trim drops the newline that print adds; a null stdout becomes "" and so an empty list.
        return parse(stdout?.trim().orEmpty())
    }

    /**
     * Parse the introspection JSON. Blank/malformed input -> empty list, never
     * throws, so an unparsed message degrades to "no variables".
     */
    fun parse(json: String): List<KernelVariable> {
        // Skips the decoder for empty output, e.g. a run that printed nothing.
        if (json.isBlank()) return emptyList()
        return try {
            JSON.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(KernelVariable.serializer()),
                json,
            )
        } catch (e: Exception) {
            // Any decode failure, such as a missing required field, gives "no variables" rather
            // than an exception.
            emptyList()
        }
    }

}
