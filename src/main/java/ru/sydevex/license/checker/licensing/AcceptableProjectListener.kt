/*
 * Declares an application-wide message bus topic with two callbacks: one fired when the first
 * qualifying project is imported, and one when all of them have closed. syncPublisher delivers the
 * calls to subscribers synchronously.
 */
package ru.sydevex.license.checker.licensing

import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.intellij.util.messages.Topic

interface AcceptableProjectListener {
    fun firstAcceptableProjectImported(project: Project)
    fun allAcceptableProjectsClosed()

    companion object {
        @JvmField
        val TOPIC = Topic.create(
            "OpenIDE project imported event",
            AcceptableProjectListener::class.java
        )

        @JvmStatic
        fun syncPublisher(): AcceptableProjectListener {
            return getApplication().messageBus.syncPublisher(TOPIC)
        }
    }
}
