/*
 * Shared data for the jobs tests. It holds a notebook as JSON text, the editor text that notebook
 * is expected to show, and two helpers. cellsOf reads a saved notebook's cells, and lastText cuts
 * the last text block out of the launcher's output.
 */
package ru.sydevex.jupyter.jobs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path

/** A notebook of a markdown header and two code cells with outputs (one of them HTML), as a user would have it. */
val EDIT_NB = """{
 "cells": [
  {"cell_type": "markdown", "id": "m1", "metadata": {}, "source": ["# Title\n", "text"]},
  {"cell_type": "code", "execution_count": 1, "id": "c1", "metadata": {}, "outputs": [{"name": "stdout", "output_type": "stream", "text": ["hello\n"]}], "source": ["print('hello')"]},
  {"cell_type": "code", "execution_count": 2, "id": "c2", "metadata": {"tags": ["keep"]}, "outputs": [{"data": {"text/plain": ["42"], "text/html": ["<b>42</b>"]}, "execution_count": 2, "metadata": {}, "output_type": "execute_result"}], "source": ["x = 41\n", "x + 1"]}
 ],
 "metadata": {"kernelspec": {"display_name": "Python 3", "language": "python", "name": "python3"}},
 "nbformat": 4,
 "nbformat_minor": 5
}
"""

/** The percent text the editor shows for [EDIT_NB]. */
const val EDIT_NB_TEXT = "#%% md\n# Title\ntext\n#%%\nprint('hello')\n#%%\nx = 41\nx + 1"

/**
 * Returns the parsed cells array, and throws if there is no cells key. Comparing the arrays it
 * returns ignores the file's whitespace and key order.
 */
fun cellsOf(file: Path): JsonArray = Json.parseToJsonElement(Files.readString(file)).jsonObject["cells"]!!.jsonArray

/** The `----- name` block the launcher's `text` command printed last. */
fun lastText(out: String): String = out.substringBeforeLast("\n-----").substringAfterLast("-----").substringAfter('\n')
