package ru.sydevex.jupyter.vars

/**
 * Minimal fan-out for "the kernel namespace may have changed, re-fetch
 * variables now". Pure JVM, no `com.intellij.*` dependencies -
 * [VariablesService] is the `@Service(PROJECT)` wrapper that owns an instance.
 */
class VariableRefreshNotifier {
    /**
     * Copy-on-write lets a listener add or remove itself during notifyListeners; that pass keeps
     * its snapshot.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    val size: Int get() = listeners.size

    fun add(listener: () -> Unit) {
        // The same lambda instance registered twice is kept once, so it fires once.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }

    fun notifyListeners() {
        listeners.forEach {
            // Isolate one listener's failure from the others.
            try {
                it()
            } catch (e: Exception) {
            }
        }
    }
}
