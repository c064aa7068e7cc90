/*
 * Checks the Contents API client and the remote virtual file system against a live jupyter_server.
 * The PER_CLASS lifecycle makes one host, server and client shared by all tests, so each test uses
 * its own paths and leaves its files behind. The first test drives the client directly and
 * compares the results with the server's root folder on disk. The second wires a RemoteUploader to
 * the file system's write listener, shows that a stale save is refused, and then forces it. The
 * third registers a structure handler and shows that a veto stops a delete before the handler
 * hears of it.
 */
package ru.sydevex.jupyter.remote

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.sydevex.testing.HostFixture
import java.io.IOException
import java.nio.file.Files

/** Files of a real jupyter_server through the Contents API and the remote file system plugin.xml registers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteContentsTest {
    /**
     * Properties initialise in order: the host first, then the server, then a client built from
     * that server's config.
     */
    private val fixture = HostFixture()
    private val server = TestJupyterServer()
    private val client = JupyterContentsClient(server.config)

    @AfterAll
    fun stop() {
        // Shuts down in the reverse of start order: the server, then the host.
        server.close()
        fixture.close()
    }

    @Test
    fun `files are listed, read, written, renamed and deleted`() {
        client.createDirectory("my docs")
        // Byte -1 is 0xFF, which never occurs in valid UTF-8, so the text heuristic must reject
        // this array.
        val binary = byteArrayOf(0, -1, 10, 66)
        client.write("my docs/a.bin", binary)
        // "héllo\n" is 7 bytes in UTF-8 because é takes two, which is the size stat reports after
        // the rename.
        client.write("my docs/t.txt", "héllo\n".toByteArray())
        // The listing order is not fixed, so pairs are sorted by name before comparing.
        assertEquals(listOf("a.bin" to ContentsType.FILE, "t.txt" to ContentsType.FILE), client.list("my docs").map { it.name to it.type }.sortedBy { it.first })
        assertArrayEquals(binary, client.read("my docs/a.bin").bytes)
        // The bytes on disk must match exactly, so a binary upload is not altered on the way.
        assertArrayEquals(binary, Files.readAllBytes(server.root.resolve("my docs/a.bin")))
        val text = client.read("my docs/t.txt").bytes
        assertEquals("héllo\n", String(text))
        assertTrue(JupyterContentsClient.looksLikeUtf8Text(text))
        assertFalse(JupyterContentsClient.looksLikeUtf8Text(binary))
        client.rename("my docs/t.txt", "my docs/u.txt")
        // After the rename the old path answers 404, which surfaces as a RemoteHttpException
        // carrying that status.
        assertEquals(404, assertThrows(RemoteHttpException::class.java) { client.stat("my docs/t.txt") }.status)
        assertEquals(7L, client.stat("my docs/u.txt").size)
        client.delete("my docs/u.txt")
        assertEquals(listOf("a.bin"), client.list("my docs").map { it.name })
    }

    @Test
    fun `a save is refused when the server copy changed meanwhile`() {
        client.write("shared.txt", "v1".toByteArray())
        // One file system instance serves every root, and each root is kept under its name, here
        // "conflict".
        val fs = RemoteJupyterFileSystem.getInstance()
        val root = fs.root("conflict")
        root.setChildren(client.list(""))
        val file = root.loadedChildren()!!.single { it.name == "shared.txt" }
        val data = client.read("shared.txt")
        // The file's opened state is taken from this read; the later server write makes the server
        // copy differ from it.
        file.setDownloaded(data.bytes, data.model)
        // The second callback runs the given Runnable inline, so an upload finishes before the
        // write that triggered it returns and the assertions after it see the result.
        val uploader = RemoteUploader({ f, bytes, force -> uploadChecked(client, f, bytes, force) }, { _, r -> r.run() }, { it.message!! }, {})
        fs.setWriteListener("conflict") { uploader.upload(it) }
        Thread.sleep(20) // file times tick in clock ticks
        client.write("shared.txt", "someone else".toByteArray())
        // Closing the stream fires the write listener, which uploads without force; the refused
        // upload leaves the server copy as the other writer left it.
        file.getOutputStream(null, -1, -1).use { it.write("mine".toByteArray()) }
        assertEquals(UploadState.Conflict("changed on the server since it was opened"), file.uploadState)
        assertEquals("someone else", Files.readString(server.root.resolve("shared.txt")))
        // With force the check is skipped, the file becomes Clean, and the server holds "mine".
        uploader.upload(file, force = true)
        assertEquals(UploadState.Clean, file.uploadState)
        assertEquals("mine", Files.readString(server.root.resolve("shared.txt")))
    }

    @Test
    fun `a structural change on the remote file system reaches its handler`() {
        val fs = RemoteJupyterFileSystem.getInstance()
        val root = fs.root("tree")
        root.setChildren(client.list(""))
        val seen = mutableListOf<StructureChange>()
        var veto: String? = null
        // veto returns the current value of the captured variable, so null allows a change and a
        // string refuses it; Created changes also get their folders made on the server.
        fs.setStructureHandler("tree", object : RemoteJupyterFileSystem.StructureHandler {
            override fun veto(change: StructureChange) = veto
            override fun changed(change: StructureChange) {
                seen += change
                if (change is StructureChange.Created) ensureDirectoriesOnServer(client, change.file)
            }
        })
        // createChildDirectory is declared to return a plain VirtualFile, hence the cast.
        val dir = fs.createChildDirectory(null, root, "made here") as RemoteJupyterVirtualFile
        assertEquals(listOf<StructureChange>(StructureChange.Created(dir)), seen)
        assertEquals(ContentsType.DIRECTORY, client.stat("made here").type)
        veto = "a cell is running"
        // A non-null veto makes deleteFile throw an IOException with the veto text; the directory
        // stays valid and changed is not called, so seen still holds one entry.
        assertEquals("a cell is running", assertThrows(IOException::class.java) { fs.deleteFile(null, dir) }.message)
        assertTrue(dir.isValid)
        assertEquals(1, seen.size)
    }
}
