/*
 * Suspends until the event flow emits an event with the given name, or gives null once the timeout
 * elapses.
 */
package ru.sydevex.jupyter.debug

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class DebugEventStream(val events: Flow<DapEvent>) {
    suspend fun awaitEvent(event: String, timeoutMs: Long = KernelDebugClient.DEFAULT_EVENT_TIMEOUT_MS): DapEvent? =
        withTimeoutOrNull(timeoutMs) {
            // Non-matching events are skipped, and collection stops at the first match.
            events.first { it.event == event }
        }
}
