// Stand-in for the IntelliJ notebooks module: the base language of Jupyter notebook languages.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.lang.Language

object JupyterLanguage : Language("Jupyter")
