/*
 * Clears outputs and execution counts on save only when the flag is set. Otherwise it returns the
 * same instance.
 */
package ru.sydevex.jupyter.ipynb

/** Save-time transforms. */
object NotebookSaveHooks {
    fun preSave(notebook: Notebook, stripOutputsOnSave: Boolean): Notebook =
        if (stripOutputsOnSave) NotebookCleaner.strip(notebook) else notebook

}
