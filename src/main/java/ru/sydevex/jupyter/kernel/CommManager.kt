/*
 * Collects iopub messages in a coroutine on the given scope, applies comm_open, comm_msg and
 * comm_close to the registry, and pushes the resulting full model state to listeners keyed by comm
 * id. Outgoing update and custom payloads are wrapped by WidgetModels and passed to sender, which
 * does nothing by default. Iopub changes reach listeners only while the collector launched by
 * start is running.
 */
package ru.sydevex.jupyter.kernel

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.sydevex.jupyter.output.WidgetModels
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Widget/comm-движок: связывает [CommRegistry] с потоком iopub. Слушает comm_open/msg/close,
 * обновляет реестр и шлёт view'ам обновлённое состояние (листенеры). Отправка view→ядро (update
 * с патчем state) идёт через [sender].
 */
class CommManager(
    private val scope: CoroutineScope,
    private val iopub: SharedFlow<JupyterMessage>,
    private val sender: (commId: String, data: JsonObject) -> Unit = { _, _ -> },
) {
    val registry = CommRegistry()
    private var job: Job? = null
    private val listeners = ConcurrentHashMap<String, MutableSet<(JsonObject) -> Unit>>()

    fun start() {
        // A second start call is ignored while a job exists, so each message is applied once.
        if (job != null) return
        job = scope.launch {
            iopub.collect { msg ->
                when (msg.msgType) {
                    "comm_open" -> CommMessages.parseOpen(msg.content)?.let { info ->
                        registry.onOpen(info)
                        // Listeners hear about an open only if its data carried a state object;
                        // comm_close notifies no one.
                        registry.modelState(info.commId)?.let { notify(info.commId, it) }
                    }
                    "comm_msg" -> CommMessages.commId(msg.content)?.let { id ->
                        registry.onMsg(id, CommMessages.data(msg.content))?.let { notify(id, it) }
                    }
                    "comm_close" -> CommMessages.commId(msg.content)?.let { registry.onClose(it) }
                }
            }
        }
    }

    fun stop() {
        // Listeners are dropped too, so views must register again after a later start.
        job?.cancel(); job = null
        listeners.clear()
    }

    /** view → ядро: патч состояния модели (update). */
    fun sendUpdate(commId: String, state: JsonObject) = sender(commId, WidgetModels.updateData(state))

    /** view → ядро: кастомное сообщение (custom). */
    fun sendCustom(commId: String, content: JsonObject) = sender(commId, WidgetModels.customData(content))

    /** Подписка view на обновления модели конкретного комма. */
    fun addUpdateListener(commId: String, listener: (JsonObject) -> Unit) {
        // A concurrent key set lets views subscribe and unsubscribe while notify runs on the
        // collector.
        listeners.computeIfAbsent(commId) { ConcurrentHashMap.newKeySet() }.add(listener)
    }

    fun removeUpdateListener(commId: String, listener: (JsonObject) -> Unit) {
        listeners[commId]?.remove(listener)
    }

    internal fun notify(commId: String, state: JsonObject) {
        // Copying with toList lets a listener unsubscribe during its call, and runCatching keeps
        // one failing listener from stopping the others or the collector.
        listeners[commId]?.toList()?.forEach { runCatching { it(state) } }
    }
}
