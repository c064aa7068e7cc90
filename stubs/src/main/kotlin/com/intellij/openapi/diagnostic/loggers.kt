// Stand-in for the IntelliJ Platform: the Kotlin helpers for getting a Logger.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)
