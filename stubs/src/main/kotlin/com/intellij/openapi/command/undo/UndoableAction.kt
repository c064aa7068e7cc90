// Stand-in for the IntelliJ Platform: a change the undo history can take back and redo.
package com.intellij.openapi.command.undo

interface UndoableAction {
    fun undo()

    fun redo()

    /** The documents the change belongs to. */
    val affectedDocuments: Array<DocumentReference>?
}

/** An undoable change of the given documents. */
abstract class BasicUndoableAction(vararg refs: DocumentReference) : UndoableAction {
    override val affectedDocuments: Array<DocumentReference>? = arrayOf(*refs)
}
