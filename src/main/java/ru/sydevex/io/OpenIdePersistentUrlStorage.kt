/*
 * Application-wide service that saves the URLs the user allowed to openIdeUrlStorage.xml, keeping
 * them in a PersistentUrlStorageState list.
 */
package ru.sydevex.io

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@Service(Service.Level.APP)
@State(name = "OpenIdePersistentUrlStorage", storages = [Storage("openIdeUrlStorage.xml")])
class OpenIdePersistentUrlStorage : SimplePersistentStateComponent<PersistentUrlStorageState>(PersistentUrlStorageState()) {
    /**
     * Returns the list held by the current state object, and BlackListUrls adds allowed URLs
     * through it.
     */
    val urls: MutableList<String>
        get() = state.urls

    companion object {
        /**
         * Fetches the single application-level instance.
         */
        fun getInstance(): OpenIdePersistentUrlStorage = ApplicationManager.getApplication().getService(OpenIdePersistentUrlStorage::class.java)
    }
}
