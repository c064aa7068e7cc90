package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

/**
 * Asks how to resolve a conflict between the IDE/memory copy of a file and an external copy
 * (on disk or on the server) that has changed too, and returns the caller's choice.
 */
object NotebookConflictDialog {

    /**
     * KeepMerged is a plain class, not a data class, so two instances with equal bytes are still
     * not equal.
     */
    sealed interface Choice {
        /** Take the file-system / server copy. */
        data object LoadExternal : Choice
        /** Keep the IDE / memory copy. */
        data object KeepIde : Choice
        /** Keep the user's hand-merged result from the Show-Difference merge view. */
        class KeepMerged(val bytes: ByteArray) : Choice
        /** Decide later — don't overwrite anything now. */
        data object Postpone : Choice
    }

    /** Where the conflicting external copy came from — parameterises the dialog wording. */
    enum class Source(val title: String, val where: String,
                      val loadLabel: String, val keepLabel: String,
                      val sideTitle: String, val saveMergedLabel: String) {
        /** The file on disk changed externally. */
        DISK(
            title = "File Cache Conflict", where = "on disk",
            loadLabel = "Load File System Changes", keepLabel = "Keep Memory Changes",
            sideTitle = "File system content", saveMergedLabel = "Save Memory Content"),
        /** The server-side copy changed. */
        SERVER(
            title = "Server File Conflict", where = "on the server",
            loadLabel = "Load Server Changes", keepLabel = "Keep IDE Changes",
            sideTitle = "Server content", saveMergedLabel = "Save IDE Content")
    }

    /**
     * Ask the user how to resolve a conflict between the IDE/memory copy ([ideBytes]) and the
     * external copy ([externalBytes]). [file] supplies the file name shown in the message.
     *
     * Buttons: load the external copy, keep the IDE copy, or **Show Difference**, which opens the
     * merge view and returns here if the merge is cancelled. Closing the dialog yields [Choice.Postpone].
     */
    fun ask(project: Project, file: VirtualFile, source: Source, ideBytes: ByteArray, externalBytes: ByteArray): Choice {
        // Loops so that a cancelled merge view brings this question back instead of ending it.
        // Only a button choice or closing the dialog returns.
        while (true) {
            val msg = "Changes have been made to '${file.presentableUrl}' in the IDE and ${source.where}."
            // 0 = Load External, 1 = Keep IDE, 2 = Difference; anything else (dialog closed) = postpone.
            when (Messages.showDialog(
                project, msg, source.title,
                arrayOf(source.loadLabel, source.keepLabel, "Show Difference"),
                0, Messages.getQuestionIcon()
            )) {
                // These indices follow the order of the labels array, so reordering the buttons
                // means changing these branches too.
                0 -> return Choice.LoadExternal
                1 -> return Choice.KeepIde
                2 -> {
                    // A null result means the merge view was cancelled, so the loop asks again
                    // with the same bytes.
                    val merged = ConflictMergeDialog.show(project, file, source, ideBytes, externalBytes)
                    if (merged != null) return Choice.KeepMerged(merged)
                    // diff edit cancelled -> back to the main dialog
                }
                else -> return Choice.Postpone   // closing the dialog only ever means "later"
            }
        }
    }
}
