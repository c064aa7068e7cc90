package ru.sydevex.jupyter.kernel

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Реестр открытых comm-каналов (ipywidgets и др.) с накоплением состояния модели. Чистая логика,
 * без I/O — обработчик iopub вызывает onOpen/onMsg/onClose.
 */
class CommRegistry {
    private val comms = ConcurrentHashMap<String, CommInfo>()
    private val states = ConcurrentHashMap<String, JsonObject>()

    /**
     * This is the live map rather than a copy, so it reflects later opens and closes.
     */
    val openComms: Map<String, CommInfo> get() = comms
    val size: Int get() = comms.size

    fun onOpen(info: CommInfo) {
        // Re-opening an existing id replaces its info. The accumulated state is kept unless the
        // new open carries its own state.
        comms[info.commId] = info
        (info.data["state"] as? JsonObject)?.let { states[info.commId] = it }
    }

    fun onClose(commId: String) {
        comms.remove(commId)
        states.remove(commId)
    }

    fun isOpen(commId: String): Boolean = comms.containsKey(commId)

    fun byTarget(targetName: String): List<CommInfo> = comms.values.filter { it.targetName == targetName }

    /** Текущее накопленное состояние модели комма (для рендера), null — если не открыт/нет state. */
    fun modelState(commId: String): JsonObject? = states[commId]

    /**
     * comm_msg с method=update/echo_update → патч в [data].state. Last-writer-wins:
     * свежий state поверх накопленного. Возвращает полное состояние модели либо null (не модель/нет патча).
     * Прочие method не трогают модель.
     */
    fun onMsg(commId: String, data: JsonObject): JsonObject? {
        val method = (data["method"] as? JsonPrimitive)?.contentOrNull
        if (method != "update" && method != "echo_update") return null
        val patch = data["state"] as? JsonObject ?: return null
        // Shallow merge: top-level patch keys win and nested objects are replaced whole, e.g.
        // {"value":1,"min":0} + {"value":5} → {"value":5,"min":0}.
        val merged = JsonObject((states[commId] ?: JsonObject(emptyMap())) + patch)
        states[commId] = merged
        return merged
    }
}
