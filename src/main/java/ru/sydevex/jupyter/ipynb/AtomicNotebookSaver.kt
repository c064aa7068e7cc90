package ru.sydevex.jupyter.ipynb

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFileAttributeView
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Writes `.ipynb` files whole: a temporary file beside the target is moved into its place. A save
 * is refused when the file no longer holds the bytes recorded as its baseline (it was changed
 * outside the IDE); the refusal is published on [SaveConflictListener.TOPIC].
 */
object AtomicNotebookSaver {

    fun interface SaveConflictListener {
        fun saveRefused(file: VirtualFile)

        companion object {
            @JvmField
            val TOPIC: Topic<SaveConflictListener> = Topic.create("ipynb save refused", SaveConflictListener::class.java)
        }
    }

    private val LOG = Logger.getInstance(AtomicNotebookSaver::class.java)
    private val baselines = ConcurrentHashMap<String, String>()
    private val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun digestOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun recordBaseline(file: VirtualFile, bytes: ByteArray) {
        baselines[file.url] = digestOf(bytes)
        refused.remove(file.url)
    }

    fun isBaseline(file: VirtualFile, bytes: ByteArray): Boolean = baselines[file.url] == digestOf(bytes)

    fun isSaveRefused(file: VirtualFile): Boolean = file.url in refused

    fun persist(file: VirtualFile, notebook: Notebook): Boolean = persistBytes(file, IpynbJson.write(notebook))

    fun persistBytes(file: VirtualFile, bytes: ByteArray): Boolean {
        val baseline = baselines[file.url]
        if (baseline != null) {
            val disk = runCatching { readCurrent(file) }.getOrNull()
            if (disk == null || digestOf(disk) != baseline) {
                refused.add(file.url)
                ApplicationManager.getApplication().messageBus.syncPublisher(SaveConflictListener.TOPIC).saveRefused(file)
                return false
            }
        }
        try {
            if (file.isInLocalFileSystem) {
                val target = file.toNioPath()
                val tmp = target.resolveSibling(".${file.name}.${UUID.randomUUID()}.tmp")
                try {
                    // Made as any new file is (umask), then given the notebook's own permissions where it has them.
                    Files.write(tmp, bytes, StandardOpenOption.CREATE_NEW)
                    if (Files.exists(target)) Files.getFileAttributeView(target, PosixFileAttributeView::class.java)
                        ?.let { Files.setPosixFilePermissions(tmp, it.readAttributes().permissions()) }
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    Files.deleteIfExists(tmp)
                }
                file.refresh(false, false)
            } else {
                runWriteAction { file.setBinaryContent(bytes) }
            }
        } catch (e: IOException) {
            LOG.warn("Could not write ${file.path}", e)
            return false
        }
        recordBaseline(file, bytes)
        return true
    }

    /** The bytes on disk now, past any cached copy. */
    private fun readCurrent(file: VirtualFile): ByteArray =
        if (file.isInLocalFileSystem) Files.readAllBytes(file.toNioPath()) else file.contentsToByteArray()
}
