/*
 * Gives the whole package one internal logger named after RemoteRest.
 */
@file:JvmName("RemoteRestKt")

package ru.sydevex.jupyter.remote

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(RemoteRest::class.java)
