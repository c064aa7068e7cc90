/*
 * Describes structure changes as a sealed set of event types, so a Kotlin `when` over them can be
 * exhaustive across the created, deleted, moved and copied cases.
 */
package ru.sydevex.jupyter.remote

/**
 * Structure-change event: each create/delete/move/copy is a distinct action carrying the affected
 * files.
 */
sealed interface StructureChange {
  data class Created(val file: RemoteJupyterVirtualFile) : StructureChange

  data class Deleted(
    val file: RemoteJupyterVirtualFile,
    val path: String,
    val subtree: List<RemoteJupyterVirtualFile>,
  ) : StructureChange

  /**
   * Besides the moved file and its old path, this event pairs each listed file with a string,
   * giving one value per file.
   */
  data class Moved(
    val file: RemoteJupyterVirtualFile,
    val oldPath: String,
    val oldUrls: List<Pair<RemoteJupyterVirtualFile, String>>,
  ) : StructureChange

  data class Copied(val copy: RemoteJupyterVirtualFile, val source: RemoteJupyterVirtualFile) : StructureChange
}
