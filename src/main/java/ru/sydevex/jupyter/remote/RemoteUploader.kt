package ru.sydevex.jupyter.remote

import java.util.concurrent.ConcurrentHashMap

/**
 * Background write-back of remote files.
 *
 * At most one drain runs per file at a time ([running]). Saves that arrive while an
 * upload is in flight are coalesced in [requested] and picked up by the running drain;
 * [forced] carries an overwrite request into the next write of the file.
 */
class RemoteUploader(
  private val write: (RemoteJupyterVirtualFile, ByteArray, forceFirst: Boolean) -> ContentsModel,
  private val runAsync: (RemoteJupyterVirtualFile, Runnable) -> Unit,
  private val describe: (Exception) -> String,
  private val onStateChanged: (RemoteJupyterVirtualFile) -> Unit,
) {
  private val running = ConcurrentHashMap.newKeySet<RemoteJupyterVirtualFile>()
  private val requested = ConcurrentHashMap.newKeySet<RemoteJupyterVirtualFile>()
  private val forced = ConcurrentHashMap.newKeySet<RemoteJupyterVirtualFile>()

  /** Queues a background write-back of the file's cached content. */
  fun upload(file: RemoteJupyterVirtualFile, force: Boolean = false) {
    // The force flag is set before the request is queued, so a drain that takes this request also
    // sees the flag.
    if (force) forced.add(file)
    requested.add(file)
    // Fails when a drain is already running for this file; that drain's loop picks up the request
    // instead.
    if (running.add(file)) {
      runAsync(file, Runnable { drain(file) })
    }
  }

  /** Marks the file as having unsaved changes, unless a conflict is already shown. */
  fun markPending(file: RemoteJupyterVirtualFile) {
    if (file.uploadState !is UploadState.Conflict) file.uploadState = UploadState.Pending
    onStateChanged(file)
  }

  private fun drain(file: RemoteJupyterVirtualFile) {
    try {
      // Each pass takes every save queued so far, so saves made during one write lead to one more
      // write, not several.
      while (requested.remove(file) && file.isValid) {
        // Nothing cached: the taken request is dropped and the drain ends.
        val bytes = file.cachedContent ?: break
        file.uploadState = UploadState.Uploading
        file.uploadGeneration++
        onStateChanged(file)

        try {
          // Removing the flag limits an overwrite to this one write.
          val saved = write(file, bytes, forced.remove(file))
          file.model = saved
          file.baseline = saved
          file.changedOnServer = false
          // Clean only if the cache wasn't replaced while the write was running.
          file.uploadState = if (file.cachedContent === bytes) UploadState.Clean else UploadState.Pending
        } catch (e: RemoteConflictException) {
          // A conflict waits for an explicit user decision: no retry in this drain.
          file.uploadState = UploadState.Conflict(e.message ?: "changed on the server")
          // Also drops saves queued during this write.
          requested.remove(file)
        } catch (e: Exception) {
          file.uploadState = UploadState.Failed(describe(e))
          requested.remove(file)
        }
        onStateChanged(file)
      }
    } finally {
      // Released even when a non-Exception throwable ends the loop.
      running.remove(file)
    }
    // A save that arrived after the loop exited but before [running] was released
    // would otherwise be stranded.
    if (requested.contains(file) && running.add(file)) {
      runAsync(file, Runnable { drain(file) })
    }
  }
}
