package ru.sydevex.jupyter.remote

import com.intellij.openapi.diagnostic.Logger

/**
 * File-level logger for code in this file, keyed to JupyterHubClient.
 */
private val LOG = Logger.getInstance(JupyterHubClient::class.java)
