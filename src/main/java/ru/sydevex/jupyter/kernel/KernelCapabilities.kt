package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Реальные capabilities kernel'а — из `kernel_info_reply`. Чистая функция, без
 * IDE-зависимостей. Сейчас несёт единственный сигнал — поддержку дебага (DAP).
 */
internal object KernelCapabilities {

    /** Kernel поддерживает отладку (DAP), если в `kernel_info_reply.content`
     *  есть top-level `"debugger": true`. Отсутствие ключа — это НЕ `true`.
     *  Малформ/null — `false`.
     *
     *  @param kernelInfo содержимое `kernel_info_reply`; null, если отсутствует. */
    fun supportsDebug(kernelInfo: JsonObject?): Boolean =
        (kernelInfo?.get("debugger") as? JsonPrimitive)?.booleanOrNull ?: false
}
