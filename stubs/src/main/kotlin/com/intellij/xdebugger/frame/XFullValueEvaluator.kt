// Stand-in for the XDebugger API: works out the whole text of a value shown shortened ("View" link).
package com.intellij.xdebugger.frame

abstract class XFullValueEvaluator {
    abstract fun startEvaluation(callback: XFullValueEvaluationCallback)

    interface XFullValueEvaluationCallback {
        fun evaluated(fullValue: String)

        fun errorOccurred(errorMessage: String)
    }
}
