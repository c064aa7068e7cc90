package ru.sydevex.jupyter.remote

/**
 * Per-file upload state — also distinguishes a conflict from a failure.
 */
sealed interface UploadState {
  data object Clean : UploadState

  data object Pending : UploadState

  data object Uploading : UploadState

  /**
   * Failed and Conflict each carry a message; the other states carry none.
   */
  data class Failed(val message: String) : UploadState

  data class Conflict(val message: String) : UploadState
}
