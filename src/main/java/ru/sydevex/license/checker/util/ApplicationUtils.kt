/*
 * Forcibly exits the running IDE application without restarting it.
 */
package ru.sydevex.license.checker.util

import com.intellij.openapi.application.ApplicationManager

fun closeOpenIde() = ApplicationManager.getApplication().exit(true, false, false)
