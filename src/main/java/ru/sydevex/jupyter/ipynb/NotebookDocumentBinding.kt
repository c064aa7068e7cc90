/*
 * Keys for attaching the original file, its parsed notebook and a parse error message to user
 * data. @JvmField exposes them to Java as static fields.
 */
package ru.sydevex.jupyter.ipynb

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

import kotlin.jvm.JvmField

object NotebookDocumentBinding {
    @JvmField
    val ORIGINAL_FILE_KEY: Key<VirtualFile> = Key.create("openide.ipynb.originalFile")
    @JvmField
    val ORIGINAL_NOTEBOOK_KEY: Key<Notebook> = Key.create("openide.ipynb.originalNotebook")
    @JvmField
    val PARSE_ERROR_KEY: Key<String> = Key.create("openide.ipynb.parseError")
}
