package ru.sydevex.jupyter.platform

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import ru.sydevex.jupyter.ipynb.Output

/**
 * Ключ данных вывода ячейки: [Output] и признак доверия к нему.
 */
data class JupyterOutputDataKey(
    val output: Output,
    val trusted: Boolean = false,
) : NotebookOutputDataKey {
    /**
     * The trust flag takes part in diffing, so a change of trust alone counts as a difference.
     */
    override fun getContentForDiffing(): Any = output to trusted
}
