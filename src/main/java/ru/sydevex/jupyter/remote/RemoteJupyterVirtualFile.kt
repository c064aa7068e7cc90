package ru.sydevex.jupyter.remote

import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.time.Instant

/**
 * A file or directory on the remote Jupyter server, shown in the Project tree.
 *
 * Content is held in memory once it has been downloaded or written locally;
 * nothing here talks to the network.
 *
 * A file may be **local-only** ([serverPath] == null): created in this IDE
 * and not yet on a server.
 */
class RemoteJupyterVirtualFile(
    private val fs: RemoteJupyterFileSystem,
    val serverId: String,
    remotePath: String,
    serverPath: String?,
    parent: RemoteJupyterVirtualFile?,
    private val isDir: Boolean,
    model: ContentsModel?,
) : VirtualFile() {

    init {
        putUserData(FileDocumentManagerBase.TRACK_NON_PHYSICAL, true)
    }

    @Volatile var model: ContentsModel? = model
    @Volatile private var parentFile: RemoteJupyterVirtualFile? = parent
    /** Server-relative contents path, "" for the root — null: local-only,
     *  the file does not (or no longer does) exist on the server. */
    @Volatile var serverPath: String? = serverPath
        set(value) { field = value; fs.bumpStructure(serverId) }
    val onServer: Boolean get() = serverPath != null
    /** Path relative to the root directory, "" for the root. */
    @Volatile var remotePath: String = remotePath; private set

    @Volatile private var childFiles: List<RemoteJupyterVirtualFile>? = null
    @Volatile private var stale: Boolean = false
    @Volatile private var valid: Boolean = true

    /** Server model the local content was last downloaded from; null when
     *  nothing has been downloaded. */
    @Volatile var baseline: ContentsModel? = null
    /** Downloaded/edited contents; null for directories and not-yet-downloaded
     *  files. Local-only files start with empty contents. */
    @Volatile var cachedContent: ByteArray? = null
        internal set

    @Volatile private var modificationStamp: Long = 0

    /** The server has a newer version of this file than the baseline.
     *  Reset by a download. */
    @Volatile var changedOnServer: Boolean = false

    /** Name shown for the root instead of the server id. */
    @Volatile var displayName: String? = null

    /** The sync change banner was dismissed — reset by a download or when
     *  the downloaded copy is forgotten. */
    @Volatile var syncBannerDismissed: Boolean = false

    /** The version the save-time conflict prompt was last shown for — one
     *  decision per version, not one per focus. */
    @Volatile var conflictPromptedFor: String? = null

    /** Generation counter of this file's uploads. */
    @Volatile var uploadGeneration: Int = 0
    @Volatile var uploadState: UploadState = UploadState.Clean

    /**
     * An "Open As…" choice: overrides the extension-based file type for this
     * editor.
     */
    @Volatile var fileTypeOverride: FileType? = null

    override fun getFileSystem(): VirtualFileSystem = fs
    /**
     * Example: server "s1" with remote path "nb/a.ipynb" gives "s1/nb/a.ipynb"; the root gives
     * "s1".
     */
    override fun getPath(): String = if (remotePath.isEmpty()) serverId else "$serverId/$remotePath"
    override fun getUrl(): String = "openide-jupyter-remote://$path"
    override fun getName(): String = if (remotePath.isEmpty()) serverId else remotePath.substringAfterLast('/')

    /** The root shows its display name once it has one, otherwise the
     *  server id. */
    override fun getPresentableName(): String = when {
        remotePath.isEmpty() -> displayName ?: serverId
        else -> name
    }

    /**
     * Counts as writable when there is no model or the model does not say.
     */
    override fun isWritable(): Boolean = model?.writable != false
    override fun isDirectory(): Boolean = isDir
    override fun isValid(): Boolean = valid

    override fun getParent(): VirtualFile? = parentFile
    override fun getChildren(): Array<VirtualFile> = childFiles?.toTypedArray<VirtualFile>() ?: VirtualFile.EMPTY_ARRAY
    /** 0 when the server reported no parsable modification time. */
    override fun getTimeStamp(): Long = model?.lastModified?.let {
        // A missing or non-ISO-8601 time gives 0 instead of an exception.
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
    } ?: 0

    /**
     * Cached bytes win over the server's size, so a local edit is reflected at once.
     */
    override fun getLength(): Long = cachedContent?.size?.toLong() ?: model?.size ?: 0
    override fun getModificationStamp(): Long = modificationStamp
    override fun getFileType(): FileType = fileTypeOverride ?: super.getFileType()
    override fun getCharset(): Charset = Charsets.UTF_8

    /** Never talks to the network. */
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
        // The callback still runs, synchronously, so callers waiting on it are not left hanging.
        postRunnable?.run()
    }

    /**
     * False both before the first listing and after invalidateChildren.
     */
    val isLoaded: Boolean get() = childFiles != null && !stale

    /** A read-only or not-yet-downloaded file fails the save loudly instead
     *  of swallowing it. */
    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
        if (!isWritable) throw IOException("$name is read-only")
        // Not downloaded yet — saving now would replace the server file with
        // an empty one. A local-only file starts with empty contents, so its
        // first save is allowed.
        if (cachedContent == null) throw IOException("$name has not been downloaded from the server — not saving over it")
        return object : ByteArrayOutputStream() {
            private var closed = false
            override fun close() {
                // A second close must not publish the contents or notify the file system again.
                if (closed) return
                closed = true
                super.close()
                cachedContent = toByteArray()
                // A non-positive stamp means the caller supplied none; the stamp still advances,
                // e.g. 5 becomes 6.
                modificationStamp = if (newModificationStamp > 0) newModificationStamp else modificationStamp + 1
                fs.contentWritten(this@RemoteJupyterVirtualFile)
            }
        }
    }

    /**
     * A copy, so callers cannot change the cached bytes in place.
     */
    override fun contentsToByteArray(): ByteArray = cachedContent?.copyOf()
        ?: throw IOException("$name has not been downloaded from the server")

    /**
     * Drops the downloaded copy so that it is downloaded again on the next
     * open. Content with a pending upload is never dropped.
     */
    fun forgetDownload() {
        // Pending or failed uploads keep their content, so local edits are not lost.
        if (uploadState != UploadState.Clean) return
        syncBannerDismissed = false
        cachedContent = null
        baseline = null
        changedOnServer = false
        modificationStamp += 1
    }

    /**
     * Replaces the content with locally supplied bytes; the baseline is left
     * as it is.
     */
    fun setLocalContent(bytes: ByteArray) {
        cachedContent = bytes
        modificationStamp += 1
    }

    /**
     * Downloaded server contents replace the local content and become the
     * baseline.
     */
    fun setDownloaded(bytes: ByteArray, downloadedModel: ContentsModel) {
        model = downloadedModel
        baseline = downloadedModel
        changedOnServer = false
        syncBannerDismissed = false
        conflictPromptedFor = null
        cachedContent = bytes
        modificationStamp += 1
        // The downloaded bytes replace any local edits, so nothing is left to upload.
        uploadState = UploadState.Clean
    }

    override fun getInputStream(): InputStream = ByteArrayInputStream(contentsToByteArray())

    /**
     * Looks only at loaded children; null when not loaded or not present.
     */
    internal fun cachedChild(name: String): RemoteJupyterVirtualFile? = childFiles?.firstOrNull { it.name == name }

    fun loadedChildren(): List<RemoteJupyterVirtualFile>? = childFiles

    /**
     * Reconciles the loaded children with a server listing: known children
     * are reused by server path and type, local children are kept, and
     * children no longer listed are invalidated.
     */
    @Synchronized
    fun setChildren(models: List<ContentsModel>) {
        val current = childFiles ?: emptyList()
        val dirServerPath = serverPath
        // Children this listing cannot report — local-only ones and ones whose
        // server path lies in another directory — are carried over as they are.
        val local = current.filter { c -> c.serverPath.let { it == null || it.substringBeforeLast('/', "") != dirServerPath } }
        val others = current - local
        // Children known locally by server path AND type: a type mismatch
        // means that name is a different file now (a folder replaced by a file).
        val listed = others.associateBy { it.serverPath to it.isDirectory }
        // A local-only directory has no listing to match, so nothing comes from the server and
        // every previously listed child is invalidated.
        val fresh = if (dirServerPath == null) emptyList() else models.mapNotNull { m ->
            val dir = m.type == ContentsType.DIRECTORY
            // Under the root the server path is the bare name, e.g. "a.ipynb"; under "nb" it
            // becomes "nb/a.ipynb".
            val sp = if (dirServerPath.isEmpty()) m.name else "$dirServerPath/${m.name}"
            val file = listed[sp to dir]
            when {
                // The reused object keeps its downloaded contents and upload state; only the
                // server model is replaced.
                file != null -> file.also { it.model = m }
                // A rename vacated this name — the stale listing still has
                // it, but the user asked for the name to be free.
                fs.isVacated(serverId, sp) -> null
                // A local child under this name takes precedence.
                local.any { it.name == m.name } -> null
                else -> RemoteJupyterVirtualFile(fs, serverId, childPath(m.name), sp, this, dir, m)
            }
        }
        (listed.values - fresh.toSet()).forEach { it.invalidate() }
        // Directories first, then names case-insensitively; addLocalChild and attachChild sort the
        // same way so the order never depends on how a child arrived.
        childFiles = (fresh + local).sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        stale = false
    }

    /** Adds a child created locally; it has no server path yet. */
    @Synchronized
    internal fun addLocalChild(name: String, isDir: Boolean): RemoteJupyterVirtualFile {
        val child = RemoteJupyterVirtualFile(fs, serverId, childPath(name), null, this, isDir, null)
        // A new folder has no children; a new file starts with empty contents
        // awaiting upload.
        if (isDir) {
            // An empty list marks the new folder as loaded, so it needs no listing.
            child.childFiles = emptyList()
        } else {
            child.cachedContent = ByteArray(0)
            child.uploadState = UploadState.Pending
        }
        // An unloaded parent becomes loaded with this child alone until the next listing.
        childFiles = ((childFiles ?: emptyList()) + child)
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        return child
    }

    /** Removes the child from the list without invalidating it. */
    @Synchronized
    internal fun detachChild(child: RemoteJupyterVirtualFile) {
        // The child stays valid so attachChild can place it under another directory.
        childFiles = childFiles?.filter { it !== child }
    }

    /** Re-parents the child under this directory and moves its path along. */
    @Synchronized
    internal fun attachChild(child: RemoteJupyterVirtualFile) {
        // The parent must be set first: childPath below builds from this directory's path.
        child.parentFile = this
        child.movePath(childPath(child.name))
        // An unloaded directory does not receive the child.
        childFiles = childFiles?.let {
            (it + child).sortedWith(compareBy({ f -> !f.isDirectory }, { f -> f.name.lowercase() }))
        }
    }

    /** This file and all of its loaded descendants. */
    fun subtree(): List<RemoteJupyterVirtualFile> =
        listOf(this) + (childFiles ?: emptyList()).flatMap { it.subtree() }

    @Synchronized
    fun removeChild(child: RemoteJupyterVirtualFile) {
        childFiles = childFiles?.filter { it !== child }
        child.invalidate()
    }

    /** Rename: the objects survive with their loaded contents, only the
     *  path — and with it [getPath], the editor identity — changes; the
     *  server path is left as it is. */
    fun renamed(newName: String) {
        // A root has no parent, so the new name becomes the whole path.
        val parentPath = parentFile?.remotePath ?: ""
        movePath(if (parentPath.isEmpty()) newName else "$parentPath/$newName")
    }

    /** The server contents moved from [from] to [to]: every server path in
     *  the subtree at or under [from] is rebased onto [to]. */
    fun serverMoved(from: String, to: String) {
        for (f in subtree()) {
            val sp = f.serverPath ?: continue
            // The "/" guard keeps "nb2/x" from matching a move of "nb". Example: from "nb" to
            // "work/nb" turns "nb/a.ipynb" into "work/nb/a.ipynb".
            if (sp == from || sp.startsWith("$from/")) {
                val newSp = to + sp.removePrefix(from)
                // The setter bumps the structure once for every rebased file.
                f.serverPath = newSp
            }
        }
        fs.rebaseVacated(serverId, from, to)
    }

    internal fun movePath(newPath: String) {
        remotePath = newPath
        // Descendant paths follow recursively, e.g. moving "nb" to "work" gives "nb/a" the path
        // "work/a".
        childFiles?.forEach { it.movePath("$newPath/${it.name}") }
    }

    /**
     * The directory changed on the server: its loaded children are kept
     * until the next [setChildren] reconciles them.
     */
    fun invalidateChildren() {
        // The old children are still returned; only isLoaded turns false.
        stale = true
    }

    internal fun invalidate() {
        valid = false
        childFiles?.forEach { it.invalidate() }
    }

    private fun childPath(name: String): String = if (remotePath.isEmpty()) name else "$remotePath/$name"
}
