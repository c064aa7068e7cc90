// Stand-in for the IntelliJ Platform: makes the undo history's references to documents.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

class DocumentReferenceManager private constructor() {
    fun create(document: Document): DocumentReference = object : DocumentReference {
        override val document: Document = document
    }

    companion object {
        private val instance = DocumentReferenceManager()

        @JvmStatic
        fun getInstance(): DocumentReferenceManager = instance
    }
}
