// Stand-in for the Python plug-in: the PSI of a Python file.
package com.jetbrains.python.psi

import com.intellij.psi.PsiFile

interface PyFile : PsiFile
