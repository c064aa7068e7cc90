// Stand-in for the IntelliJ Platform: a message bus that delivers synchronously to its subscribers and,
// for TO_CHILDREN topics, to the buses of its children (the application bus reaches open projects).
package com.intellij.util.messages.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusImpl(
    private val parent: MessageBusImpl?,
    /** Creates the plugin.xml listeners of a topic (by listener interface name), once, on first publication. */
    private val declaredListeners: (topicClassName: String) -> List<Any>,
) : MessageBus {
    private val children = CopyOnWriteArrayList<MessageBusImpl>()
    private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Pair<Connection, Any>>>()
    private val created = ConcurrentHashMap<String, List<Any>>()
    private val publishers = ConcurrentHashMap<Topic<*>, Any>()
    @Volatile private var disposed = false

    init {
        parent?.children?.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <L> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when (method.name) {
                "toString" -> if (method.parameterCount == 0) "publisher of $topic" else null
                "hashCode" -> if (method.parameterCount == 0) System.identityHashCode(proxy) else null
                "equals" -> if (method.parameterCount == 1) proxy === args?.get(0) else null
                else -> { publish(topic, method, args ?: emptyArray()); null }
            }
        }
    } as L

    private fun publish(topic: Topic<*>, method: Method, args: Array<Any?>) {
        if (disposed) return
        val handlers = declared(topic) + (subscribers[topic]?.map { it.second } ?: emptyList())
        for (h in handlers) {
            try {
                method.invoke(h, *args)
            } catch (e: InvocationTargetException) {
                System.err.println("[host] listener $h of $topic failed: ${e.targetException}")
                e.targetException.printStackTrace()
            }
        }
        // Only TO_CHILDREN topics go past this bus here. A TO_PARENT topic reaches only this bus's
        // own listeners, unlike the platform, which also delivers it to the parent bus.
        if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) {
            for (child in children) child.publish(topic, method, args)
        }
    }

    private fun declared(topic: Topic<*>): List<Any> =
        created.getOrPut(topic.listenerClass.name) { declaredListeners(topic.listenerClass.name) }

    override fun connect(): MessageBusConnection = Connection()

    override fun connect(parentDisposable: Disposable): MessageBusConnection =
        Connection().also { Disposer.register(parentDisposable, it) }

    override fun isDisposed(): Boolean = disposed

    fun dispose() {
        disposed = true
        parent?.children?.remove(this)
        subscribers.clear()
    }

    private inner class Connection : MessageBusConnection {
        override fun <L> subscribe(topic: Topic<L>, handler: L) {
            subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(this to (handler as Any))
        }

        override fun disconnect() {
            subscribers.values.forEach { list -> list.removeIf { it.first === this } }
        }

        override fun dispose() = disconnect()
    }
}
