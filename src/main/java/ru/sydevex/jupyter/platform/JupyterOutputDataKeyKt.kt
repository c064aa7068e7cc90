@file:JvmName("JupyterOutputDataKeyKt")

package ru.sydevex.jupyter.platform

import ru.sydevex.jupyter.ipynb.Output

/**
 * Возвращает [Output], на который указывает ключ.
 */
internal fun JupyterOutputDataKey.asOutput(): Output = output
