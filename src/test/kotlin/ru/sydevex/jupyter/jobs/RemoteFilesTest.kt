/*
 * Works against a local TestJupyterServer whose root directory the test reads and writes directly,
 * with a project set up with one server entry, lab. A single fixture, project and server serve the
 * whole class (PER_CLASS). The tests run in @Order, each relying on files the one before left:
 * listing and refresh, opening and uploading, server-side changes, file operations through the
 * remote file system, and closing with an upload pending. await polls with a fixture command
 * between tries, since listings and uploads finish in the background.
 */
package ru.sydevex.jupyter.jobs

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.IdeFrame
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import ru.sydevex.jupyter.remote.TestJupyterServer
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.JupyterServersSettings.ServerEntry
import ru.sydevex.jupyter.settings.RemoteFilesSettings
import ru.sydevex.testing.HostFixture
import java.nio.file.Files
import java.nio.file.Path

/** Files on a remote Jupyter server, through the Project view, the remote file system and the launcher's commands. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RemoteFilesTest {
    private val server = TestJupyterServer()
    private val fixture = HostFixture()
    /**
     * The project opens when the instance is built, so the settings in init apply to it before any
     * test runs.
     */
    private val project = fixture.openProject(Files.createTempDirectory("remote-files-project"))
    /**
     * This is the Project view node name for the server entry titled Lab.
     */
    private val lab = "Jupyter: Lab"

    init {
        IdeEventQueue.getInstance() // the idle clock starts: uploads on save wait for 10 s without input
        Files.createDirectories(server.root.resolve("data"))
        Files.writeString(server.root.resolve("notes.txt"), "hello\n")
        // A minimal nbformat 4.5 notebook with one code cell whose source is a single string.
        Files.writeString(server.root.resolve("nb.ipynb"), """{"cells":[{"cell_type":"code","source":"x = 1","metadata":{},""" +
            """"outputs":[],"execution_count":null}],"metadata":{},"nbformat":4,"nbformat_minor":5}""")
        // The entry id lab is the host part of the remote URLs that remote() builds.
        JupyterServersSettings.getInstance(project).servers = listOf(ServerEntry("lab", "Lab", server.config.baseUrl))
        JupyterServerTokens.setToken("lab", server.config.token!!)
        RemoteFilesSettings.getInstance(project).notebookKernel = RemoteFilesSettings.NotebookKernel.USER_CHOOSES
    }

    @AfterAll
    fun stop() {
        // The server is closed even if closing the fixture throws.
        try { fixture.close() } finally { server.close() }
    }

    /**
     * Returns null when the file is gone, which test 4 uses to check the rename, move and delete.
     */
    private fun onServer(name: String): String? = server.root.resolve(name).takeIf { Files.exists(it) }?.let { Files.readString(it) }

    /** Waits (bounded) until [check] holds, running [command] between tries. */
    private fun await(command: String = "wait 200", seconds: Int = 25, check: () -> Boolean) {
        // Each failed try runs command and then waits 200 ms. Past the deadline, the assertion
        // reports the last 3000 characters of output.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!check() && System.currentTimeMillis() < deadline) fixture.run(command, "wait 200")
        assertTrue(check(), fixture.output.takeLast(3000))
    }

    private fun listing(): String = fixture.run("projectview $lab")
    /**
     * Resolves a path on the remote file system, and the !! fails the test when the path is
     * unknown.
     */
    private fun remote(path: String): VirtualFile = VirtualFileManager.getInstance().findFileByUrl("openide-jupyter-remote://lab/$path")!!

    @Test
    @Order(1)
    fun `the server's tree shows in the Project view and Refresh re-lists it`() {
        // The top-level listing shows the server node followed by its base URL.
        assertTrue(fixture.run("projectview").contains("$lab  ${server.config.baseUrl}"))
        await("projectview $lab") { listing().contains("  notes.txt\n") }
        Files.writeString(server.root.resolve("later.txt"), "x")
        // The listing does not pick up a server change on its own, so the file appears only after
        // Refresh.
        assertFalse(listing().contains("later.txt"))
        fixture.run("node $lab", "action openide.jupyter.refreshRemoteFiles")
        await { listing().contains("  later.txt\n") }
    }

    @Test
    @Order(2)
    fun `an opened file uploads on save, or waits for Upload to Server in the explicit mode`() {
        await("projectview $lab") { listing().contains("nb.ipynb") }
        fixture.run("navigate $lab/nb.ipynb")
        // navigate opens the file, and its content arrives in the background, so await reruns text
        // until it shows.
        await { fixture.run("text").contains("#%%\nx = 1") }
        // Caret 2:6 is after x = 1, so typing 0 gives x = 10.
        fixture.run("caret 2:6", "type 0", "save")
        await { onServer("nb.ipynb")!!.contains("x = 10") }
        fixture.run("navigate $lab/notes.txt")
        await { fixture.run("text").contains("----- notes.txt\nhello") }
        // The caret is at the start of notes.txt, so the text becomes saved_hello.
        fixture.run("type saved_", "save")
        await { onServer("notes.txt") == "saved_hello\n" }
        // In EXPLICIT mode a save keeps the change local and marks the file not uploaded, until
        // Upload to Server runs.
        RemoteFilesSettings.getInstance(project).saveMode = RemoteFilesSettings.SaveMode.EXPLICIT
        // The caret is still after saved_, so the file becomes saved_kept_hello once uploaded.
        fixture.run("type kept_", "save", "wait 500")
        assertTrue(listing().contains("notes.txt  not uploaded"))
        assertTrue(onServer("notes.txt") == "saved_hello\n")
        fixture.run("node $lab/notes.txt", "action openide.jupyter.uploadToServer")
        await { onServer("notes.txt") == "saved_kept_hello\n" }
        // The save mode is put back for the tests that follow.
        RemoteFilesSettings.getInstance(project).saveMode = RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE
    }

    @Test
    @Order(3)
    fun `a change on the server reloads a clean file and asks about a dirty one`() {
        // Publishes the application activation, as when the IDE window regains focus, which is
        // when this test expects server changes to be noticed.
        val activate = { ApplicationManager.getApplication().messageBus.syncPublisher(ApplicationActivationListener.TOPIC)
            .applicationActivated(IdeFrame { project }) }
        fixture.run("navigate $lab/notes.txt")
        Thread.sleep(1100) // a newer modification time on the server
        Files.writeString(server.root.resolve("notes.txt"), "from server\n")
        activate()
        // The file has no IDE edits, so it reloads with the server's text.
        await { fixture.run("text").contains("----- notes.txt\nfrom server") }
        // The edit makes the document dirty, so the next server change brings up the conflict
        // dialog.
        fixture.run("type ide_")
        Thread.sleep(1100)
        Files.writeString(server.root.resolve("notes.txt"), "server again\n")
        // The reply is queued before activation. Keeping the IDE changes uploads ide_from server
        // and overwrites the server's newer text.
        fixture.run("answer Keep IDE Changes")
        activate()
        await { onServer("notes.txt") == "ide_from server\n" }
        assertTrue(fixture.output.contains("[dialog] Server File Conflict: Changes have been made to 'lab/notes.txt' in the IDE and on the server."))
    }

    @Test
    @Order(4)
    fun `create, rename, move, copy and delete reach the server`() {
        await("projectview $lab") { listing().contains("data") }
        await { !fixture.run("projectview $lab/data").contains("Loading") } // expanded, as the user drops onto it
        // Changes to virtual files need a write action on the EDT.
        fixture.host.onEdt {
            ApplicationManager.getApplication().runWriteAction {
                val root = remote("")
                root.fileSystem.createChildDirectory(this, root, "made")
                // later.txt from test 1 is renamed first and then moved into data.
                root.fileSystem.renameFile(this, remote("later.txt"), "renamed.txt")
                root.fileSystem.moveFile(this, remote("renamed.txt"), remote("data"))
                root.fileSystem.copyFile(this, remote("nb.ipynb"), remote("data"), "copy.ipynb")
                root.fileSystem.deleteFile(this, remote("notes.txt"))
            }
        }
        // Each condition is read from the server's disk, so the check holds only once every
        // operation has reached it.
        await { Files.isDirectory(server.root.resolve("made")) && onServer("data/renamed.txt") == "x" &&
            onServer("later.txt") == null && onServer("data/copy.ipynb") == onServer("nb.ipynb") && onServer("notes.txt") == null }
        // The data node lists both new files in name order.
        assertTrue(fixture.run("projectview $lab/data").contains("  copy.ipynb\n  renamed.txt\n"))
    }

    @Test
    @Order(5)
    fun `closing the project with an upload waiting uploads it, or asks when it fails`() {
        // Caret 2:7 is after x = 10, so typing 0 gives x = 100 and leaves an upload pending.
        fixture.run("navigate $lab/nb.ipynb", "caret 2:7", "type 0")
        // closeProject runs on the EDT, and its result tells whether the project actually closed.
        val close = { var closed = false; fixture.host.onEdt { closed = (ProjectManager.getInstance() as ProjectManagerImpl).closeProject(project) }; closed }
        // With the server stopped, the pending upload fails and closing asks what to do.
        server.close()
        fixture.run("answer Don't Close")
        // Don't Close keeps the project open, so closeProject returns false.
        assertFalse(close())
        assertTrue(fixture.output.contains("Files Not Uploaded: These files were not uploaded to their Jupyter server:\nnb.ipynb: Could not reach the server"))
        fixture.run("answer Close Anyway")
        // Close Anyway lets the project close despite the failed upload.
        assertTrue(close())
    }
}
