package ru.sydevex.jupyter.script

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/**
 * Project-level disposable parent for the cell decoration listeners.
 */
@Service(Service.Level.PROJECT)
class PyCellSupport : Disposable {

    /**
     * Children registered with this parent are disposed together with the project service.
     */
    override fun dispose() {
        // Listeners registered with `parentDisposable = this` are torn down
        // automatically — the service itself holds no resources.
    }
}
