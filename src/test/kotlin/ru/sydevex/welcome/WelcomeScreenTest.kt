/*
 * Opens a project in a temporary folder through HostFixture, shows the Welcome tab on the event
 * thread, and drives the page through text commands run by the fixture. The first test reads the
 * page text and checks the Welcome line, the empty body class and the order of the suggestion
 * buttons. The second reads which window function suggestionQuery forwards to. It then adds a
 * click command that calls that function, and checks the output each request produces.
 */
package ru.sydevex.welcome

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.testing.HostFixture
import ru.sydevex.welcome.screen.WelcomeScreenHelper
import java.nio.file.Path

/**
 * The start-up activity stays away in test runs, so the tab is opened as the activity opens it, through
 * WelcomeScreenHelper. The page is then used as a browser would use it: a button's onclick calls the page function
 * the editor defined, and that function calls its JS query.
 */
class WelcomeScreenTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own
     * fixture, which close() shuts after it.
     */
    private val fixture = HostFixture()

    @AfterEach
    fun close() = fixture.close()

    private fun showWelcome(project: Project) = fixture.host.onEdt { WelcomeScreenHelper(project).showWelcomeScreen() }

    @Test
    fun `the Welcome tab shows the page with its three suggestions`(@TempDir dir: Path) {
        val project = fixture.openProject(dir)
        showWelcome(project)
        val page = fixture.run("text")
        assertTrue(page.contains("----- Welcome\n"), page)
        assertTrue(page.contains("<body class=\"\">"), page)
        // Collects each onclick argument in page order, so a missing, extra or reordered button
        // fails, e.g. INSTALL_DOCKER_PLUGIN before INSTALL_PYTHON_PLUGIN.
        assertEquals(REQUESTS, Regex("""onclick="suggestionQuery\('(\w+)'\)"""").findAll(page).map { it.groupValues[1] }.toList())
    }

    @Test
    fun `each suggestion reaches its action`(@TempDir dir: Path) {
        val project = fixture.openProject(dir)
        showWelcome(project)
        val browser = JBCefBrowser.of(FileEditorManager.getInstance(project).selectedEditor!!.component)!!
        // Takes the name of the window function that suggestionQuery forwards to; find()!! fails
        // the test if the page defines it any other way.
        val function = Regex("""window\.suggestionQuery = function \(request\) \{ window\.(\w+)\(""")
            .find(browser.html!!)!!.groupValues[1]
        fixture.host.extraCommands["click"] = { request -> browser.callFromPage(function, request) }
        // Destructuring follows REQUESTS order, so reordering that list swaps which output each
        // assertion below checks.
        val (marketplace, python, docker) = REQUESTS.map { fixture.run("click $it") }

        assertTrue(marketplace.contains("[dialog] Plugins: ") && marketplace.contains("(ru.sydevex.jupyter)"), marketplace)
        assertTrue(python.contains("[notification] ERROR") && python.contains("repository: PythonCore"), python)
        assertTrue(docker.contains("repository: ru.sydevex.docker"), docker)
    }

    companion object {
        private val REQUESTS = listOf("OPEN_MARKETPLACE", "INSTALL_PYTHON_PLUGIN", "INSTALL_DOCKER_PLUGIN")
    }
}
