// Stand-in for the IntelliJ Platform: a document as undo history refers to it.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

interface DocumentReference {
    val document: Document?
}
