package ru.sydevex.jupyter.remote

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.NonPhysicalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The in-memory tree of files on Jupyter servers — nothing here is a real file on disk.
 *
 * Moving, copying, creating and deleting are handled here generically, but translating them to an
 * actual server-side operation is the job of the server's [StructureHandler] — this file system
 * only keeps the local view in sync, and throws [IOException] when no open project currently shows
 * that server.
 */
class RemoteJupyterFileSystem : DeprecatedVirtualFileSystem(), NonPhysicalFileSystem {

    // serverId → root node of that server's tree, held for the whole lifetime of the file system.
    private val roots = ConcurrentHashMap<String, RemoteJupyterVirtualFile>()

    /**
     * One callback per server, keyed by serverId. Called whenever a file's cached content is written;
     * its job is to schedule an upload back to the server. With no listener registered for a server,
     * a write just marks the file as pending.
     */
    private val writeListeners = ConcurrentHashMap<String, (RemoteJupyterVirtualFile) -> Unit>()

    fun setWriteListener(serverId: String, listener: (RemoteJupyterVirtualFile) -> Unit) {
        writeListeners[serverId] = listener
    }

    fun removeWriteListener(serverId: String, listener: (RemoteJupyterVirtualFile) -> Unit) {
        // The two-argument remove drops the entry only while it still maps to this listener, so a
        // stale remove can't unregister a newer one.
        writeListeners.remove(serverId, listener)
    }

    /** serverId → the handler that translates a tree-structure change into a real server-side mutation for that server. */
    private val structureHandlers = ConcurrentHashMap<String, StructureHandler>()

    fun setStructureHandler(serverId: String, handler: StructureHandler) {
        structureHandlers[serverId] = handler
    }

    fun removeStructureHandler(serverId: String, handler: StructureHandler) {
        // The two-argument remove drops the entry only while it still maps to this handler, so a
        // newer registration survives a stale remove.
        structureHandlers.remove(serverId, handler)
    }

    /**
     * One server's side of a structure change: [veto] may reject a mutation *before* it touches
     * anything (its message becomes the thrown [IOException]), [changed] is told about it *after*
     * the local view has been updated.
     */
    interface StructureHandler {
        /**
         * Returns null to allow the change, or a message that rejects it.
         */
        fun veto(change: StructureChange): String?
        fun changed(change: StructureChange)
    }

    /** @throws IOException there's no handler, i.e. no open project shows this server. */
    private fun handler(serverId: String): StructureHandler =
        structureHandlers[serverId]
            ?: throw IOException("No open project shows this Jupyter server — can't change its files")

    private fun veto(serverId: String, change: StructureChange) {
        handler(serverId).veto(change)?.let { throw IOException(it) }
    }

    private fun structureChanged(serverId: String, change: StructureChange) {
        // The generation is bumped before the handler is called, so [changed] already sees the new
        // generation.
        bumpStructure(serverId)
        handler(serverId).changed(change)
    }

    /** A per-server counter bumped by every tree-shape change ([structureChanged]) and every explicit [bumpStructure]. */
    fun structureGeneration(serverId: String): Int = generations[serverId]?.get() ?: 0

    internal fun bumpStructure(serverId: String) {
        // The counter starts at zero, so the first bump yields 1. [structureGeneration] reports 0
        // for a server never bumped.
        generations.computeIfAbsent(serverId) { AtomicInteger() }.incrementAndGet()
    }

    private val generations = ConcurrentHashMap<String, AtomicInteger>()

    /** serverId → server paths that were deleted or moved away from through this file system. */
    private val vacated = ConcurrentHashMap<String, MutableSet<String>>()

    internal fun isVacated(serverId: String, serverPath: String): Boolean = vacated[serverId]?.contains(serverPath) == true

    /** Lifts the vacancy mark from a single path. */
    fun clearVacated(serverId: String, serverPath: String) {
        // Only the exact path is cleared; marks beneath it stay.
        vacated[serverId]?.remove(serverPath)
    }

    /** A tracked item moved server-side: the marks of its subtree follow the move. */
    internal fun rebaseVacated(serverId: String, from: String, to: String) {
        val marks = vacated[serverId] ?: return
        // Only marks strictly below [from] move, and the "/" keeps "ab/x" from matching "a". With
        // from "a" and to "b", "a/x.ipynb" becomes "b/x.ipynb". filter builds a separate list
        // first, so editing marks in the loop is fine.
        marks.filter { it.startsWith("$from/") }.forEach {
            marks.remove(it)
            marks.add("$to${it.removePrefix(from)}")
        }
    }

    /** Lifts every vacancy mark at or under [serverPath]; an empty [serverPath] clears them all. */
    fun clearVacatedUnder(serverId: String, serverPath: String) {
        // With serverPath "nb", this clears "nb" and "nb/a" but keeps "nb2".
        vacated[serverId]?.removeIf { serverPath.isEmpty() || it == serverPath || it.startsWith("$serverPath/") }
    }

    override fun isReadOnly(): Boolean = false

    override fun isValidName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && '/' !in name && '\\' !in name

    override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
        createChild(vDir, fileName, isDirectory = false)

    override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile =
        createChild(vDir, dirName, isDirectory = true)

    private fun createChild(vDir: VirtualFile, name: String, isDirectory: Boolean): VirtualFile {
        val dir = vDir as? RemoteJupyterVirtualFile ?: throw IOException("Not a Jupyter server directory")
        if (!isValidName(name)) throw IOException("Not a valid name: $name")
        if (dir.cachedChild(name) != null) throw IOException("$name already exists")
        val created = dir.addLocalChild(name, isDirectory)
        structureChanged(dir.serverId, StructureChange.Created(created))
        return created
    }

    override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
        // Files from other file systems are ignored without error.
        val file = vFile as? RemoteJupyterVirtualFile ?: return
        // Only a root node has an empty remotePath.
        if (file.remotePath.isEmpty()) throw IOException("A Jupyter server itself can't be deleted")
        // The subtree is collected before removeChild runs, while the node still sits in the tree.
        val change = StructureChange.Deleted(file, file.remotePath, file.subtree())
        veto(file.serverId, change)
        // Mark the vacancy only once the handler accepted the delete (a vetoed delete changed nothing).
        file.serverPath?.let { vacated.computeIfAbsent(file.serverId) { ConcurrentHashMap.newKeySet() }.add(it) }
        (file.parent as? RemoteJupyterVirtualFile)?.removeChild(file)
        structureChanged(file.serverId, change)
    }

    override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
        val file = vFile as? RemoteJupyterVirtualFile ?: return
        if (!isValidName(newName)) throw IOException("Not a valid name: $newName")
        val parent = file.parent as? RemoteJupyterVirtualFile ?: throw IOException("A Jupyter server can't be renamed here")
        val existing = parent.cachedChild(newName)
        // a same-folder rename that changes only letter case ("a.ipynb" -> "A.ipynb") lands the item at
        // a path the branch already holds (itself) — that's the rename, not a collision
        if (existing != null && existing !== file && !existing.name.equals(file.name, ignoreCase = true)) throw IOException("$newName already exists")
        val oldPath = file.remotePath
        // Each subtree node's URL is captured before the veto and the rename run, so the change
        // carries the pre-move URLs.
        val change = StructureChange.Moved(file, oldPath, file.subtree().map { it to it.url })
        veto(file.serverId, change)
        // A file without a serverPath leaves no vacancy mark.
        file.serverPath?.let { vacated.computeIfAbsent(file.serverId) { ConcurrentHashMap.newKeySet() }.add(it) }
        file.renamed(newName)
        structureChanged(file.serverId, change)
    }

    override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
        val file = vFile as? RemoteJupyterVirtualFile ?: return
        val target = newParent as? RemoteJupyterVirtualFile ?: throw IOException("Can only move within a Jupyter server")
        if (target.serverId != file.serverId) throw IOException("Moving between Jupyter servers isn't supported")
        // A target equal to the file or anywhere beneath it is rejected. The "/" keeps a sibling
        // like "ab" from counting as inside "a".
        if (target === file || target.remotePath.startsWith(file.remotePath + "/")) throw IOException("Can't move a directory into itself")
        if (target.cachedChild(file.name) != null) throw IOException("${file.name} already exists in ${target.name}")
        val oldPath = file.remotePath
        val change = StructureChange.Moved(file, oldPath, file.subtree().map { it to it.url })
        veto(file.serverId, change)
        file.serverPath?.let { vacated.computeIfAbsent(file.serverId) { ConcurrentHashMap.newKeySet() }.add(it) }
        (file.parent as? RemoteJupyterVirtualFile)?.detachChild(file)
        target.attachChild(file)
        structureChanged(file.serverId, change)
    }

    override fun copyFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
        val source = vFile as? RemoteJupyterVirtualFile ?: throw IOException("Not a Jupyter server file")
        val target = newParent as? RemoteJupyterVirtualFile ?: throw IOException("Can only copy within a Jupyter server")
        if (source.isDirectory) throw IOException("Copying directories on a Jupyter server isn't supported yet")
        if (target.serverId != source.serverId) throw IOException("Copying between Jupyter servers isn't supported")
        if (!isValidName(copyName)) throw IOException("Not a valid name: $copyName")
        if (target.cachedChild(copyName) != null) throw IOException("$copyName already exists")
        val copy = target.addLocalChild(copyName, isDir = false)
        // copyOf gives the copy its own array, and null content stays null.
        copy.cachedContent = source.cachedContent?.copyOf()
        structureChanged(source.serverId, StructureChange.Copied(copy, source))
        return copy
    }

    /** Hands a written file to its server's write listener, or — with none — marks it pending. */
    internal fun contentWritten(file: RemoteJupyterVirtualFile) {
        val listener = writeListeners[file.serverId]
        // When a listener exists, it alone decides the upload state; this line leaves it
        // unchanged.
        if (listener != null) listener(file) else file.uploadState = UploadState.Pending
    }

    override fun getProtocol(): String = PROTOCOL

    /** Get-or-create the root node for [serverId] — the server itself, not any path under it. */
    fun root(serverId: String): RemoteJupyterVirtualFile =
        roots.computeIfAbsent(serverId) {
            // The root has an empty name and path, is a directory and has no parent.
            RemoteJupyterVirtualFile(this, serverId, "", "", null, true, null)
        }

    /** Forget the root node so the next [root] call builds a fresh one. */
    fun removeRoot(serverId: String) {
        roots.remove(serverId)
    }

    override fun findFileByPath(path: String): VirtualFile? {
        // Paths look like "serverId/dir/file". A path with no "/" resolves to the root, and empty
        // segments are skipped, so "srv//a/" finds the same node as "srv/a".
        val serverId = path.substringBefore('/')
        // Only roots and children already cached are searched; nothing is created, and a miss
        // returns null.
        var node: RemoteJupyterVirtualFile = roots[serverId] ?: return null
        for (segment in path.substringAfter('/', "").split('/').filter { it.isNotEmpty() }) {
            node = node.cachedChild(segment) ?: return null
        }
        return node
    }

    /** A no-op. */
    override fun refresh(asynchronous: Boolean) {}

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    companion object {
        const val PROTOCOL = "openide-jupyter-remote"

        // The cast throws if the file system registered under PROTOCOL is not this class.
        fun getInstance(): RemoteJupyterFileSystem =
            VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as RemoteJupyterFileSystem
    }
}
