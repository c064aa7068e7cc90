// Stand-in for the IntelliJ Platform: what a diff window is asked to show.
package com.intellij.diff.requests

abstract class DiffRequest {
    abstract val title: String?
}
