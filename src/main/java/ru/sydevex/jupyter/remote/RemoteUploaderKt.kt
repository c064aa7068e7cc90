@file:JvmName("RemoteUploaderKt")

package ru.sydevex.jupyter.remote

import java.io.IOException

/**
 * Whether the server copy changed since [baseline]: compares hashes when both sides
 * carry one, otherwise the last-modified values. A null baseline is never a change.
 */
fun serverCopyChanged(baseline: ContentsModel?, current: ContentsModel): Boolean {
  // With no baseline there is nothing to compare against, so this never reports a conflict.
  val base = baseline ?: return false
  // Falls back to lastModified if either side lacks a hash; two null lastModified values count as
  // unchanged.
  return if (base.hash != null && current.hash != null) base.hash != current.hash
  else base.lastModified != current.lastModified
}

/**
 * Writes [bytes] for [file] to the server.
 *
 * A file not yet on the server gets its missing directories created first and is
 * refused if its path already exists there. An existing file with a baseline is
 * refused when the server copy was deleted or changed since it was opened. [force]
 * skips both checks. A fresh stat carrying a hash is preferred over the write's response.
 */
fun uploadChecked(
  client: JupyterContentsClient,
  file: RemoteJupyterVirtualFile,
  bytes: ByteArray,
  force: Boolean,
): ContentsModel {
  val path = file.serverPath
  if (path == null) {
    val parent = file.parent as? RemoteJupyterVirtualFile
      ?: throw IOException("${file.name} has no directory")
    // This must run first: childServerPath throws while the parent has no serverPath.
    ensureDirectoriesOnServer(client, parent)
    val p = childServerPath(parent, file.name)
    if (!force && existsOnServer(client, p))
      throw RemoteConflictException("already exists on the server")
    val created = client.write(p, bytes)
    // Set only after the write succeeds; if the write fails, the next attempt takes the create
    // path again.
    file.serverPath = p
    return runCatching { client.stat(p) }.getOrNull()?.takeIf { it.hash != null } ?: created
  }
  // Without a baseline the write overwrites whatever the server holds.
  if (!force && file.baseline != null) {
    val current = try {
      client.stat(path)
    } catch (e: RemoteHttpException) {
      // Only 404 means deleted; other HTTP errors propagate unchanged.
      if (e.status == 404) throw RemoteConflictException("deleted on the server since it was opened")
      throw e
    }
    if (serverCopyChanged(file.baseline, current))
      throw RemoteConflictException("changed on the server since it was opened")
  }
  val saved = client.write(path, bytes)
  // The write's response is the fallback when the verifying read fails or has no hash.
  return runCatching { client.stat(path) }.getOrNull()?.takeIf { it.hash != null } ?: saved
}

/** Server-side existence probe. 404 → absent; every other failure propagates. */
fun existsOnServer(client: JupyterContentsClient, path: String): Boolean =
  try { client.stat(path); true }
  catch (e: RemoteHttpException) { if (e.status == 404) false else throw e }

/** Creates, top-down, [dir] and those of its ancestors that are not on the server yet. */
fun ensureDirectoriesOnServer(client: JupyterContentsClient, dir: RemoteJupyterVirtualFile) {
  // Walks up to the first ancestor already on the server. For dir c in a/b/c with only a present,
  // this yields c, b; reversed, b is created before c.
  val pending = generateSequence(dir) { it.parent as? RemoteJupyterVirtualFile }
    .takeWhile { !it.onServer }
    .toList()
    .asReversed()
  for (d in pending) {
    if (!d.isValid) throw IOException("${d.name} was deleted in the IDE")
    val parent = d.parent as? RemoteJupyterVirtualFile
      ?: throw IOException("${d.name} has no directory")
    val p = childServerPath(parent, d.name)
    // An existing server directory is reused, not treated as an error.
    if (!existsOnServer(client, p)) client.createDirectory(p)
    d.serverPath = p
  }
}

fun childServerPath(parent: RemoteJupyterVirtualFile, name: String): String {
  val pPath = parent.serverPath ?: throw IOException("${parent.name} is not on the server yet")
  // An empty parent path is the root: parent "" gives "x", parent "a" gives "a/x".
  return if (pPath.isEmpty()) name else "$pPath/$name"
}
