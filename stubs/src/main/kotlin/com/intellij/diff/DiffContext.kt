// Stand-in for the IntelliJ Platform: where a diff is shown (its project).
package com.intellij.diff

import com.intellij.openapi.project.Project

open class DiffContext(val project: Project?)
