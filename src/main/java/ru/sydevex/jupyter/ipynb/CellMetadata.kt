/*
 * Reads and rewrites the tags array in a cell's metadata and leaves every other metadata key as it
 * is. It also parses typed input into a tag list. withTags replaces one cell in a copy of the
 * notebook, and setTags builds the new metadata, dropping the key when the list is empty.
 */
package ru.sydevex.jupyter.ipynb

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Теги ячеек nbformat (`cell.metadata.tags`, массив строк). Редактируем массив `tags`,
 * не трогая остальные ключи метаданных ячейки; пустой список ⇒ ключ удаляется.
 */
object CellMetadata {

    fun tagsOf(cell: Cell): List<String> {
        val array = cell.metadata["tags"] as? JsonArray ?: return emptyList()
        // Non-primitive entries and JSON nulls are skipped, so a mixed array still yields a list
        // of strings.
        return array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }

    fun withTags(notebook: Notebook, index: Int, tags: List<String>): Notebook {
        val cell = notebook.cells.getOrNull(index) ?: return notebook
        val newMeta = setTags(cell.metadata, tags)
        // When the tags do not change, the original notebook instance is returned instead of a
        // copy.
        if (newMeta == cell.metadata) return notebook
        val updated = when (cell) {
            is Cell.Code -> cell.copy(metadata = newMeta)
            is Cell.Markdown -> cell.copy(metadata = newMeta)
            is Cell.Raw -> cell.copy(metadata = newMeta)
        }
        val list = notebook.cells.toMutableList()
        list[index] = updated
        return notebook.copy(cells = list)
    }

    /** "метка1, метка2   метка3" → список уникальных тегов. */
    fun parseTags(input: String): List<String> =
        input.split(Regex("[,\\s]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    private fun setTags(metadata: JsonObject, tags: List<String>): JsonObject {
        val m = metadata.toMutableMap()
        // Tags are stored in the given order, and duplicates are not removed here.
        if (tags.isEmpty()) m.remove("tags") else m["tags"] = JsonArray(tags.map { JsonPrimitive(it) })
        return JsonObject(m)
    }
}
