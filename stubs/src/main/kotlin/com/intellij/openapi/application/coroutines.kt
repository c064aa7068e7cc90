// Stand-in for the IntelliJ Platform: the coroutine dispatcher of the Swing EDT, and a modality as a coroutine context.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
    /**
     * The context's modality is never consulted, unlike the platform's EDT dispatcher, which waits
     * until that modality allows.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
    override fun toString(): String = "EDT"
}

/** Runs coroutines on the Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
    get() = EdtDispatcher

/** The modality a coroutine runs in. */
class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(ModalityStateElement) {
    companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)
