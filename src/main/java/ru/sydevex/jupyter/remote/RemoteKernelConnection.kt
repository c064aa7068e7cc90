package ru.sydevex.jupyter.remote

import com.intellij.openapi.diagnostic.Logger

/**
 * Private to this file; output is logged under RemoteKernelConnection's category.
 */
private val LOG = Logger.getInstance(RemoteKernelConnection::class.java)
