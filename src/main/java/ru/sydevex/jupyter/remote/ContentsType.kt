/*
 * Enumerates the three kinds of entry a ContentsModel can describe.
 */
package ru.sydevex.jupyter.remote

enum class ContentsType {
  DIRECTORY,
  FILE,
  NOTEBOOK,
}
