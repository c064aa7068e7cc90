// Stand-in for the IntelliJ notebooks module: the kinds of Jupyter cells.
package com.intellij.notebooks.jupyter.core.jupyter

enum class CellType { CODE, MARKDOWN, RAW }
