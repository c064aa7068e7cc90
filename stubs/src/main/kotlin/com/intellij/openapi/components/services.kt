// Stand-in for the IntelliJ Platform: the Kotlin helpers for getting services.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T =
    ApplicationManager.getApplication().getService(T::class.java) ?: error("Service ${T::class.java.name} not found")

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: error("Service ${T::class.java.name} not found")
