// Stand-in for the IntelliJ Platform: Kotlin shortcuts to the application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

@get:JvmName("currentApplication")
val application: Application
    get() = ApplicationManager.getApplication()

fun getApplication(): Application = ApplicationManager.getApplication()
