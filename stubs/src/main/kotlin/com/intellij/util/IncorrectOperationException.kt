// Stand-in for the IntelliJ Platform: thrown on an operation the current state forbids (e.g. a disposed parent).
package com.intellij.util

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)
