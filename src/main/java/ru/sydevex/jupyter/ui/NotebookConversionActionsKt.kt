/*
 * Converts a notebook's bytes in the background and writes the result as a new file beside the
 * source. runConversion reads the source contents, runs the caller's convert function inside a
 * non-cancellable background task, then returns to the UI thread with invokeLater to either show
 * an error or call writeSiblingAndOpen. writeSiblingAndOpen asks before overwriting an existing
 * file, then writes and opens it inside one write command. isNotebookTrusted is a separate helper
 * that checks a notebook's serialized digest against the trust store.
 */
@file:JvmName("NotebookConversionActionsKt")

package ru.sydevex.jupyter.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.security.NotebookTrustStore

/**
 * Whether [notebook] is trusted according to [NotebookTrustStore]; a failing trust check counts
 * as untrusted.
 */
internal fun isNotebookTrusted(notebook: Notebook): Boolean = try {
    // Serializes the notebook, hashes the result and asks the store about that digest; an
    // exception from any of these steps falls into the catch below.
    NotebookTrustStore.getInstance().let { it.isTrusted(it.digest(IpynbJson.write(notebook))) }
} catch (t: Throwable) {
    false
}

/** Runs a conversion in the background; on success writes the result to a sibling file and opens
 *  it, on failure shows an error. */
internal fun runConversion(project: Project, title: String, source: VirtualFile,
                           targetName: String, convert: (ByteArray) -> ByteArray) {
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, /* canBeCancelled = */ false) {
        override fun run(indicator: ProgressIndicator) {
            // Failures while reading the file and failures inside convert are both caught here;
            // either way the dialog or the write happens later on the UI thread, not on this
            // background thread.
            runCatching { convert(source.contentsToByteArray()) }
                .onSuccess { out ->
                    ApplicationManager.getApplication().invokeLater { writeSiblingAndOpen(project, source, targetName, out) }
                }
                .onFailure { e ->
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(project, "Could not convert ${source.name}: ${e.message}", title)
                    }
                }
        }
    })
}

/** Writes [bytes] to [targetName] next to [source] (overwriting after confirmation) and opens it. */
private fun writeSiblingAndOpen(project: Project, source: VirtualFile, targetName: String, bytes: ByteArray) {
    // A source with no parent directory quietly produces no output and no message.
    val dir = source.parent ?: return
    val existing = dir.findChild(targetName)
    if (existing != null) {
        val overwrite = Messages.showYesNoDialog(project,
            "“$targetName” already exists in this folder. Overwrite it?", "File Already Exists",
            "Overwrite", "Cancel", Messages.getWarningIcon())
        // Any answer other than Yes, including closing the dialog, abandons the write and leaves
        // the existing file untouched.
        if (overwrite != Messages.YES) return
    }
    WriteCommandAction.runWriteCommandAction(project) {
        // An existing file is reused and overwritten in place; otherwise the file is created with
        // NotebookConversionActions as the requestor.
        val target = existing ?: dir.createChildData(NotebookConversionActions, targetName)
        target.setBinaryContent(bytes)
        FileEditorManager.getInstance(project).openFile(target, true)
    }
}
