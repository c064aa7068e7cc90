/*
 * Provides the shared logger, categorized under LocalNotebookSync, that its derivation warnings go
 * to.
 */
@file:JvmName("LocalNotebookSyncKt")

package ru.sydevex.jupyter.ui

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(LocalNotebookSync::class.java)
