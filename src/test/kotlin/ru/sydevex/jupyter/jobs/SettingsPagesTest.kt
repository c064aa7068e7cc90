/*
 * Drives the Jupyter settings pages by their ids with queued replies. It reads back what they
 * write to project services: general options, remote-file choices, the IDE-managed server and the
 * servers list. Secrets are checked in JupyterServerTokens by polling, since they may land after
 * OK.
 */
package ru.sydevex.jupyter.jobs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.jupyter.remote.freePort
import ru.sydevex.jupyter.settings.IdeManagedServerSettings
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.RemoteFilesSettings
import ru.sydevex.testing.HostFixture
import java.nio.file.Files

/** The Jupyter settings pages as the settings dialog shows them by their plugin.xml ids. */
class SettingsPagesTest {
    /**
     * Each reply is prefixed with "answer" and queued ahead of the settings command, so the page
     * consumes them in order once it opens.
     */
    private fun HostFixture.settings(id: String, vararg answers: String): String =
        run(*answers.map { "answer $it" }.toTypedArray(), "settings $id")

    /**
     * Polls read every 50 ms for up to 10 s and returns the first non-null value, or null on
     * timeout, so the caller's assertEquals fails with that.
     */
    private fun <T> awaitValue(read: () -> T?): T? {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) read()?.let { return it }.also { Thread.sleep(50) }
        return null
    }

    @Test
    fun `the group links to its pages, General stores its options, IDE-Managed Server its mode and secrets`() = HostFixture().use { f ->
        val project = f.openProject(Files.createTempDirectory("settings-project"))
        // Answering the two page names follows the group's links to them.
        val group = f.settings("ru.sydevex.jupyter.settings", "Jupyter General", "Jupyter Servers", "OK")
        assertTrue("[settings] showing Jupyter General" in group && "[settings] showing Jupyter Servers" in group, group)

        f.settings("ru.sydevex.jupyter.settings.general", "Python interpreter=/usr/bin/python3", "Max parallel kernels=2",
            "Idle shutdown (seconds)=60", "Strip outputs on save", "Show in Project View=${RemoteFilesSettings.ShowServers.CONNECTED_ONLY.label}",
            "Saving a file from a server=${RemoteFilesSettings.SaveMode.EXPLICIT.label}",
            "Notebook opened from a server runs on=${RemoteFilesSettings.NotebookKernel.USER_CHOOSES.label}", "Max size to open (MB)=5", "OK")
        val general = JupyterProjectSettings.getInstance(project).state
        // The general page writes interpreter, kernel limit, idle seconds and strip flag to
        // JupyterProjectSettings; the remaining choices go to RemoteFilesSettings.
        assertEquals(listOf("/usr/bin/python3", 2, 60, true),
            listOf(general.pythonExecutable, general.maxParallelKernels, general.idleShutdownSeconds, general.stripOutputsOnSave))
        val files = RemoteFilesSettings.getInstance(project)
        assertEquals(listOf(RemoteFilesSettings.ShowServers.CONNECTED_ONLY, RemoteFilesSettings.SaveMode.EXPLICIT,
            RemoteFilesSettings.NotebookKernel.USER_CHOOSES, 5), listOf(files.showServers, files.saveMode, files.notebookKernel, files.maxOpenSizeMb))

        // Answering the checkbox label leaves autodetect false, as asserted below.
        f.settings("ru.sydevex.jupyter.settings.servers", "Autodetected execution mode", "JupyterLab", "Password=lab-secret",
            "Environment variables=A=1;B=2", "Command line arguments=--ServerApp.port_retries=0", "OK")
        val managed = IdeManagedServerSettings.getInstance(project)
        assertEquals(listOf(false, IdeManagedServerSettings.Mode.JUPYTER_LAB, "A=1;B=2", "--ServerApp.port_retries=0"),
            listOf(managed.autodetect, managed.mode, managed.environment, managed.arguments))
        // The password is looked up under passwordKey(project) in the token store.
        assertEquals("lab-secret", awaitValue { JupyterServerTokens.getPassword(IdeManagedServerSettings.passwordKey(project)) })
    }

    @Test
    fun `servers are added, tested, edited and deleted (in the settings page or the dialog) with their token in the credential store`() = HostFixture().use { f ->
        val project = f.openProject(Files.createTempDirectory("servers-project"))
        TestJupyterServer().use { server ->
            val added = f.settings("ru.sydevex.jupyter.settings.servers", "Add Server",
                "Server URL=http://127.0.0.1:${freePort()}", "Test Connection", "wait 3000",
                "Server URL=${server.config.baseUrl}", "Token=wrong", "Test Connection", "wait 3000",
                "Token=${server.config.token}", "Test Connection", "wait 3000", "Name=Lab", "OK")
            // distinct keeps first-appearance order, so the list shows the three results in the
            // order tried.
            val statuses = Regex("\\| (Connection error|Token rejected \\(HTTP 403\\)|Connected, but insecure) \\[").findAll(added).map { it.groupValues[1] }.distinct().toList()
            assertEquals(listOf("Connection error", "Token rejected (HTTP 403)", "Connected, but insecure"), statuses)
            val settings = JupyterServersSettings.getInstance(project)
            val entry = settings.servers.single()
            assertEquals(listOf("Lab", server.config.baseUrl), listOf(entry.name, entry.baseUrl))
            // The token is in the credential store under the entry's id.
            assertEquals(server.config.token, awaitValue { JupyterServerTokens.getToken(entry.id) })

            // Tree=Lab selects the entry; the new name is saved on OK.
            f.settings("ru.sydevex.jupyter.settings.servers", "Tree=Lab", "Name=Team Lab", "OK")
            assertEquals("Team Lab", settings.servers.single().name)
            // Configure Jupyter Servers shows the same tree in a dialog.
            val dialog = f.run("answer Tree=Team Lab", "answer Delete", "answer OK", "action openide.jupyter.configureServers")
            assertTrue("[dialog] Jupyter Servers: Team Lab" in dialog, dialog)
            assertTrue(settings.servers.isEmpty())
            // true.takeIf yields null while a token remains, so awaitValue keeps polling until the
            // delete has removed it.
            assertEquals(true, awaitValue { true.takeIf { JupyterServerTokens.getToken(entry.id) == null } })
        }
    }
}
