/*
 * Pairs a contents model with raw bytes; equality compares references, not contents.
 */
package ru.sydevex.jupyter.remote

class ContentsData(
  val model: ContentsModel,
  val bytes: ByteArray,
)
