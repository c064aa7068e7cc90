/*
 * Keeps an application-level record, saved under OpenIdeWelcomeScreen in other.xml, of the IDE
 * baseline version for which the welcome screen was last shown. The component serializes itself:
 * getState returns this instance, and loadState copies the saved properties into it. As a result,
 * the change markShownForCurrentVersion makes to shownForVersion is what gets persisted.
 */
package ru.sydevex.welcome.screen

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@Service(Service.Level.APP)
@State(
    name = "OpenIdeWelcomeScreen",
    storages = [Storage("other.xml")],
)
internal class OpenIdeWelcomeScreenState : PersistentStateComponent<OpenIdeWelcomeScreenState> {

    /**
     * The default of zero means no version has been recorded yet.
     */
    var shownForVersion: Int = 0

    /**
     * Works as a test-and-set. With 233 stored and a running baseline of 241, it stores 241 and
     * returns true, and a second call then returns false.
     */
    fun markShownForCurrentVersion(): Boolean {
        val currentVersion = ApplicationInfo.getInstance().build.baselineVersion
        if (shownForVersion == currentVersion) {
            return false
        }
        shownForVersion = currentVersion
        return true
    }

    override fun getState(): OpenIdeWelcomeScreenState {
        return this
    }

    override fun loadState(state: OpenIdeWelcomeScreenState) {
        XmlSerializerUtil.copyBean(state, this)
    }

    companion object {

        fun getInstance(): OpenIdeWelcomeScreenState {
            return ApplicationManager.getApplication().getService(OpenIdeWelcomeScreenState::class.java)
        }

    }

}
