/*
 * Builds an unstarted host, either in unit-test mode or not, and checks the licence gate in two
 * places. One is the visibility of the Jupyter tools action group after an update from a main-menu
 * event. The other is how a notebook opens without a licence. Every fixture is closed by `use`,
 * including when an assertion fails.
 */
package ru.sydevex.jupyter.license

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture

/** Runs as OpenIDEJE without a licence file (see the pom's licence-tests execution). */
class JupyterLicenseGateTest {
    /**
     * Creates a fresh fixture for each mode and returns the presentation state that `update` left
     * behind.
     */
    private fun jupyterMenuShown(unitTestMode: Boolean): Boolean = HostFixture(unitTestMode, start = false).use { fixture ->
        val group = ActionManager.getInstance().getAction("openide.jupyter.tools")!!
        // A main-menu event built on the host's data context, the same kind the menu itself would
        // produce.
        val event = AnActionEvent.createFromAnAction(group, null, ActionPlaces.MAIN_MENU, fixture.host.dataContext())
        // `update` decides visibility, so the presentation must be read after it.
        group.update(event)
        event.presentation.isEnabledAndVisible
    }

    @Test
    fun `without a licence the Jupyter menu is hidden, except in unit-test mode`() {
        // The same group is hidden without unit-test mode but shown with it.
        assertFalse(jupyterMenuShown(unitTestMode = false))
        assertTrue(jupyterMenuShown(unitTestMode = true))
    }

    @Test
    fun `without a licence a notebook opens as its raw JSON under a banner`(@TempDir dir: Path) {
        // A small notebook whose JSON text is expected back verbatim.
        Files.writeString(dir.resolve("a.ipynb"), "{\"cells\": [], \"nbformat\": 4}")
        HostFixture(unitTestMode = false, start = false).use { fixture ->
            fixture.openProject(dir)
            // The command's text output must contain both the warning banner and the file's raw
            // JSON, not a rendered notebook.
            val out = fixture.run("open a.ipynb", "text")
            assertTrue(out.contains("editor banner on a.ipynb: [Warning] Jupyter notebooks require an active OpenIDE subscription"), out)
            assertTrue(out.contains("{\"cells\": [], \"nbformat\": 4}"), out)
        }
    }
}
