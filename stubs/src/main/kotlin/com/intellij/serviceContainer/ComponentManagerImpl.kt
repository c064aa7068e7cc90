// Stand-in for the IntelliJ Platform: the service container and message bus shared by the application and projects.
package com.intellij.serviceContainer

import com.intellij.configurationStore.StateStore
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.attr
import com.intellij.ide.plugins.children
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Services come from plugin.xml (`<applicationService>`/`<projectService>` with `serviceInterface` and
 * `serviceImplementation`) or are light `@Service` classes of this level; each is created once, on first
 * request, with its persistent state loaded. Listeners come from `<applicationListeners>`/`<projectListeners>`.
 */
abstract class ComponentManagerImpl(
    parentBus: MessageBusImpl?,
    private val level: Service.Level,
    private val store: StateStore,
) : UserDataHolderBase(), ComponentManager {
    private val serviceEp = if (level == Service.Level.APP) "com.intellij.applicationService" else "com.intellij.projectService"
    private val listenersTag = if (level == Service.Level.APP) "applicationListeners" else "projectListeners"
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val created = ArrayList<Any>()
    private val creating = HashSet<Class<*>>()
    @Volatile private var disposed = false
    /** Given to services that take a CoroutineScope; cancelled when the container is disposed. */
    private val serviceScope = CoroutineScope(SupervisorJob())

    private val bus = MessageBusImpl(parentBus) { topic -> declaredListeners(topic) }

    /** What constructors of this container's services and listeners may take. */
    protected abstract fun constructorArguments(): Array<Any>

    override fun getMessageBus(): MessageBus = bus

    internal val messageBusImpl: MessageBusImpl get() = bus

    override fun isDisposed(): Boolean = disposed

    @Suppress("UNCHECKED_CAST")
    override fun <T> getService(serviceClass: Class<T>): T? {
        services[serviceClass]?.let { return it as T }
        synchronized(this) {
            services[serviceClass]?.let { return it as T }
            if (disposed) return null
            val impl = declaredImplementation(serviceClass) ?: lightImplementation(serviceClass) ?: return null
            check(creating.add(serviceClass)) { "Cyclic service initialization: ${serviceClass.name}" }
            try {
                val instance = HostReflection.newInstance(impl, *constructorArguments(), serviceScope)
                if (instance is PersistentStateComponent<*>) store.load(instance)
                services[serviceClass] = instance
                created.add(instance)
                return instance as T
            } finally {
                creating.remove(serviceClass)
            }
        }
    }

    /** The service if it was created already. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass] as T?

    private fun declaredImplementation(serviceClass: Class<*>): Class<*>? {
        val decl = ExtensionsRegistry.declarations(serviceEp).firstOrNull {
            (it.element.attr("serviceInterface") ?: it.element.attr("serviceImplementation")) == serviceClass.name
        } ?: return null
        // Only serviceImplementation is read here; the IntelliJ Platform picks
        // headlessImplementation or testServiceImplementation in those modes and also honours
        // preload and overrides.
        val implName = decl.element.attr("serviceImplementation") ?: return null
        return Class.forName(implName, true, decl.plugin.classLoader)
    }

    private fun lightImplementation(serviceClass: Class<*>): Class<*>? {
        val annotation = serviceClass.getAnnotation(Service::class.java) ?: return null
        if (Modifier.isAbstract(serviceClass.modifiers)) return null
        val levels = annotation.value.toList()
        return serviceClass.takeIf { levels.isEmpty() || level in levels }
    }

    /**
     * Listeners are matched on their topic alone here; the IntelliJ Platform also drops those
     * whose os, activeInTestMode or activeInHeadlessMode attributes exclude the running IDE.
     */
    private fun declaredListeners(topicClassName: String): List<Any> =
        PluginManagerCore.plugins.flatMap { plugin ->
            plugin.root.children(listenersTag).flatMap { it.children("listener") }
                .filter { it.attr("topic") == topicClassName }
                .mapNotNull { l ->
                    try {
                        HostReflection.newInstance(Class.forName(l.attr("class"), true, plugin.classLoader), *constructorArguments())
                    } catch (e: ReflectiveOperationException) {
                        System.err.println("[host] listener ${l.attr("class")} not created: $e"); null
                    } catch (e: LinkageError) {
                        System.err.println("[host] listener ${l.attr("class")} not created: $e"); null
                    }
                }
        }

    /** Saves every created persistent component. */
    fun saveSettings() {
        val list = synchronized(this) { created.toList() }
        for (s in list) if (s is PersistentStateComponent<*>) {
            try {
                store.save(s)
            } catch (e: Exception) {
                System.err.println("[host] could not save ${s.javaClass.name}: $e")
            }
        }
    }

    /** Saves settings, then disposes the services (last created first) and the bus. */
    override fun dispose() {
        if (disposed) return
        saveSettings()
        disposed = true
        val list = synchronized(this) { created.reversed() }
        for (s in list) if (s is Disposable) Disposer.dispose(s)
        serviceScope.cancel()
        bus.dispose()
    }
}
