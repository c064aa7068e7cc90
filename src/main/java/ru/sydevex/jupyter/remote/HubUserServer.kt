/*
 * Holds a user's server ready and pending flags plus an optional URL path.
 */
package ru.sydevex.jupyter.remote

data class HubUserServer constructor(
  val userName: String,
  val ready: Boolean,
  val pending: Boolean,
  val urlPath: String?,
)
