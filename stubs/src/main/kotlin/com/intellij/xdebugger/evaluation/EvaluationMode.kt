// Stand-in for the XDebugger API: whether an evaluated text is one expression or a code fragment.
package com.intellij.xdebugger.evaluation

enum class EvaluationMode { EXPRESSION, CODE_FRAGMENT }
