package ru.sydevex.welcome

import com.intellij.notification.impl.NotificationPrinter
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
 * The start-up activity stays away in test runs, so the tab is opened the way it opens it, through
 * WelcomeScreenHelper; its page is then used as the browser would: a button's onclick calls the page function the
 * editor defined, and that function calls the JS query.
 */
class WelcomeScreenTest {
    private val fixture = HostFixture()

    @AfterEach
    fun close() = fixture.close()

    private fun openWelcome(dir: Path): Pair<Project, JBCefBrowser> {
        val project = fixture.openProject(dir)
        fixture.host.onEdt { WelcomeScreenHelper(project).showWelcomeScreen() }
        val editor = FileEditorManager.getInstance(project).selectedEditor!!
        return project to JBCefBrowser.of(editor.component)!!
    }

    @Test
    fun `the Welcome tab shows the page with its three suggestions, once per project`(@TempDir dir: Path) {
        val (project, _) = openWelcome(dir)
        val page = fixture.run("text")
        assertTrue(page.contains("<body class=\"\">"), page)
        assertEquals(REQUESTS, Regex("""onclick="suggestionQuery\('(\w+)'\)"""").findAll(page).map { it.groupValues[1] }.toList())

        fixture.host.onEdt { WelcomeScreenHelper(project).showWelcomeScreen() }
        assertEquals(listOf("Welcome"), FileEditorManager.getInstance(project).openFiles.map { it.name })
    }

    @Test
    fun `each suggestion reaches its action`(@TempDir dir: Path) {
        val (_, browser) = openWelcome(dir)
        val page = browser.html!!
        val function = Regex("""window\.suggestionQuery = function \(request\) \{ window\.(\w+)\(""").find(page)!!.groupValues[1]
        val printed = REQUESTS.map { request ->
            browser.callFromPage(function, request)
            fixture.run("wait 0")
        }
        TODO()
    }

    companion object {
        private val REQUESTS = listOf("OPEN_MARKETPLACE", "INSTALL_PYTHON_PLUGIN", "INSTALL_DOCKER_PLUGIN")
    }
}
