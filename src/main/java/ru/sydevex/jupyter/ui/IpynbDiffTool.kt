package ru.sydevex.jupyter.ui

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffContext
import com.intellij.diff.DiffTool
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.SuppressiveDiffTool
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.EmptyContent
import com.intellij.diff.contents.FileContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffTool
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.openapi.diagnostic.Logger

import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookCleaner
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * Readable diff for `.ipynb` files.
 *
 * Each notebook side is parsed and flattened to readable text
 * ([NotebookCleaner.toReadableDiff]), put into an in-memory
 * [NotebookDiffFileType] document and shown by the simple diff viewer.
 *
 * A content that cannot be read or parsed makes [transform] return `null`,
 * and the original request is shown instead.
 */
class IpynbDiffTool : FrameDiffTool, SuppressiveDiffTool {

    override fun getName(): String = "Jupyter Notebook Diff (clean source)"

    /**
     * These default viewers are suppressed so this tool replaces them for every request it
     * accepts.
     */
    override fun getSuppressedTools(): List<Class<out DiffTool>> =
        listOf(SimpleDiffTool::class.java, UnifiedDiffTool::class.java)

    override fun canShow(context: DiffContext, request: DiffRequest): Boolean {
        if (!JupyterLicense.isActive()) return false
        if (request !is ContentDiffRequest) return false
        val contents = request.contents
        if (contents.size != 2) return false
        // Only take over when at least one side is a notebook. The other side may
        // be an EmptyContent (e.g. a newly added notebook) — let it through.
        if (contents.none { isIpynb(it) }) return false
        // Every side must be a readable notebook or empty. A plain file opposite a notebook, or a
        // notebook that is neither a document nor a file, keeps the default diff.
        return contents.all { (isIpynb(it) && isReadable(it)) || it is EmptyContent }
    }

    override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer {
        // On a null result the raw request is shown, still by the simple viewer.
        val cleaned = transform(context, request as ContentDiffRequest) ?: request
        return SimpleDiffTool.createComponent(context, cleaned)
    }

    /**
     * Flatten each notebook side to readable text. Returns `null` if any
     * non-empty side cannot be read or parsed.
     */
    private fun transform(context: DiffContext, request: ContentDiffRequest): DiffRequest? {
        val cf = DiffContentFactory.getInstance()
        val contents = request.contents
        val newContents = contents.map { content ->
            if (content is EmptyContent) return@map content
            // This return leaves transform itself, not only the lambda, so one unreadable side
            // abandons the whole cleaned view.
            val bytes = readBytes(content) ?: return null
            val readable = runCatching {
                NotebookCleaner.toReadableDiff(IpynbJson.parse(bytes))
            }.getOrElse { e ->
                LOG.warn("ipynb diff: content did not parse — falling back to raw", e)
                return null
            }
            // Typing the content as NotebookDiffFileType keeps it from being treated as .ipynb
            // JSON again.
            cf.create(context.project, readable, NotebookDiffFileType).also {
                // The cleaned text is view-only.
                runCatching { it.document.setReadOnly(true) }
            }
        }
        // The original title and content titles are kept, so both sides keep their labels.
        return SimpleDiffRequest(request.title, newContents, request.contentTitles)
    }

    private fun readBytes(content: DiffContent): ByteArray? = when (content) {
        is DocumentContent -> content.document.text.toByteArray(Charsets.UTF_8)
        is FileContent -> runCatching { content.file.contentsToByteArray() }.getOrNull()
        else -> null
    }

    private fun isReadable(content: DiffContent): Boolean =
        content is DocumentContent || content is FileContent

    private fun isIpynb(content: DiffContent): Boolean {
        // The content type is checked first, then the file extension. Both comparisons ignore
        // case, so ".IPYNB" also matches.
        content.contentType?.let { ft -> if (ft.defaultExtension.equals("ipynb", ignoreCase = true)) return true }
        return when (content) {
            is FileContent -> content.file.extension.equals("ipynb", ignoreCase = true)
            is DocumentContent -> content.highlightFile?.extension.equals("ipynb", ignoreCase = true)
            else -> false
        }
    }

    companion object {
        private val LOG = Logger.getInstance(IpynbDiffTool::class.java)
    }
}
