package ru.sydevex.jupyter.ui

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import javax.swing.Action
import javax.swing.JComponent
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.VirtualDocument

/**
 * Диалог слияния при конфликте с внешними изменениями: слева — содержимое
 * с диска (только чтение), справа — редактируемое содержимое IDE. По кнопке
 * "Save merged" правая сторона превращается обратно в байты файла.
 *
 * Для `.ipynb` панели показывают проекцию блокнота
 * (`VirtualDocument.materialize` → Python-текст), а результат собирается через
 * `VirtualDocument.derive(merged, ideNotebook)`. Если блокнот не разбирается,
 * показывается сырой текст в кодировке файла.
 */
class ConflictMergeDialog private constructor(
    private val project: Project,
    file: VirtualFile,
    private val source: NotebookConflictDialog.Source,
    private val view: View,
) : DialogWrapper(project, true) {

    /**
     * Representation shown to the diff panel, plus how to turn the
     * (possibly hand-edited) result back into file bytes: `.ipynb` goes through
     * [VirtualDocument], everything else uses the file's own charset.
     */
    private class View(
        val external: String,
        val ide: String,
        val fileType: FileType,
        val toBytes: (String) -> ByteArray,
    )

    /**
     * Editable IDE side of the diff; on "Save merged" its text is the result.
     */
    private val ideDocument: Document =
        EditorFactory.getInstance().createDocument(StringUtil.convertLineSeparators(view.ide))
    /**
     * Assigned in init and created with the dialog's disposable, so the diff panel is released
     * together with the dialog.
     */
    private val panel: DiffRequestPanel

    init {
        title = "${source.title} ${file.presentableUrl}"
        val factory = DiffContentFactory.getInstance()
        panel = DiffManager.getInstance().createRequestPanel(project, disposable, null)
        // External (disk) side is read-only.
        val externalDoc = EditorFactory.getInstance().createDocument(StringUtil.convertLineSeparators(view.external))
        // The read-only disk side means edits can only land in ideDocument, which is the only text
        // turned back into bytes.
        externalDoc.setReadOnly(true)
        panel.setRequest(
            SimpleDiffRequest(
                title,
                factory.create(project, externalDoc, view.fileType),
                factory.create(project, ideDocument, view.fileType),
                source.sideTitle, "IDE content",
            )
        )

        setOKButtonText(source.saveMergedLabel)
        // This must run after panel is assigned, because DialogWrapper.init() calls
        // createCenterPanel(), which reads panel.
        init()
    }

    override fun createCenterPanel(): JComponent =
        panel.component.apply { preferredSize = JBUI.size(1100, 700) }

    override fun getPreferredFocusedComponent(): JComponent? =
        panel.preferredFocusedComponent

    override fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

    override fun getDimensionServiceKey(): String = "openide.jupyter.ConflictMergeDialog"

    companion object {
        /**
         * @return the merged result as file bytes; `null` → cancelled.
         */
        fun show(
            project: Project,
            file: VirtualFile,
            source: NotebookConflictDialog.Source,
            ideBytes: ByteArray,
            externalBytes: ByteArray,
        ): ByteArray? {
            // The notebook projection is tried first. Any file whose two sides do not both parse
            // as notebooks falls back to raw text.
            val view = notebookView(ideBytes, externalBytes) ?: textView(file, ideBytes, externalBytes)
            val dialog = ConflictMergeDialog(project, file, source, view)
            try {
                return if (dialog.showAndGet()) {
                    // Only the IDE side is converted. The disk side is for reference and never
                    // becomes part of the result.
                    val separator = StringUtil.detectSeparators(view.ide)
                    val merged = dialog.ideDocument.text
                    view.toBytes(if (separator == null) merged else StringUtil.convertLineSeparators(merged, separator.separatorString))
                } else {
                    null
                }
            } finally {
                // The finally block disposes even if toBytes throws. The isDisposed check avoids a
                // second dispose when closing the dialog already did it.
                if (!dialog.isDisposed) Disposer.dispose(dialog.disposable)
            }
        }

        /** `.ipynb` → panels over materialized Python, result re-derived (`derive`) over the IDE notebook; `null` if either side doesn't parse. */
        private fun notebookView(ideBytes: ByteArray, externalBytes: ByteArray): View? {
            // runCatching turns any parse failure into null, which selects the text view.
            val ideNotebook = runCatching { IpynbJson.parse(ideBytes) }.getOrNull() ?: return null
            val externalNotebook = runCatching { IpynbJson.parse(externalBytes) }.getOrNull() ?: return null
            val pythonType = FileTypeManager.getInstance()
                .getFileTypeByExtension("py")
            return View(
                external = VirtualDocument.materialize(externalNotebook),
                ide = VirtualDocument.materialize(ideNotebook),
                fileType = pythonType,
                toBytes = { merged -> IpynbJson.write(VirtualDocument.derive(merged, ideNotebook)) },
            )
        }

        private fun textView(file: VirtualFile, ideBytes: ByteArray, externalBytes: ByteArray): View {
            // Both sides decode with the file's charset, and toBytes encodes with the same
            // charset, so unchanged text round-trips to the same bytes.
            val external = String(externalBytes, file.charset)
            val ide = String(ideBytes, file.charset)
            val fileType = FileTypeManager.getInstance()
                .getFileTypeByFileName(file.name)
            return View(
                external = external,
                ide = ide,
                fileType = fileType,
                toBytes = { merged -> merged.toByteArray(file.charset) },
            )
        }
    }
}
