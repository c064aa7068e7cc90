/*
 * Describes one contents entry by value; lastModified, size, mimetype and hash may be null.
 */
package ru.sydevex.jupyter.remote

data class ContentsModel constructor(
  val name: String,
  val path: String,
  val type: ContentsType,
  val lastModified: String?,
  val size: Long?,
  val writable: Boolean,
  val mimetype: String?,
  val hash: String?,
)
