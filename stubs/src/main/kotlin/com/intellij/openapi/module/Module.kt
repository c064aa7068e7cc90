// Stand-in for the IntelliJ Platform: a module of a project (one per project here, rooted at its folder).
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Module : UserDataHolder, Disposable {
    val name: String
    val project: Project
    val isDisposed: Boolean

    /** The folder whose files belong to this module. */
    val moduleContentRoot: String?
}
