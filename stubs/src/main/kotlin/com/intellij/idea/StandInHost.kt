// Stand-in for the IntelliJ Platform: the host's start and the launcher's commands (shared by Main and test fixtures).
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.attr
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.EventQueue
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Creating it creates the application and registers every plugin.xml on [loader]'s class path; [start] fires
 * application start; [openProject] opens a folder (its start-up activities run); [run] runs one launcher command.
 */
class StandInHost(loader: ClassLoader = StandInHost::class.java.classLoader) {
    val application: ApplicationImpl

    var project: Project? = null
        private set

    /** Commands a later part of the host adds (name → handler getting the rest of the line). */
    val extraCommands = LinkedHashMap<String, (String) -> Unit>()

    private val out get() = HostQuestions.out

    init {
        ExtensionsRegistry.clear()
        for (plugin in PluginManagerCore.loadFromClassPath(loader)) ExtensionsRegistry.register(plugin)
        application = ApplicationImpl()
        application.shutdownHook = { shutdown() }
        registerFileTypesAndSystems()
    }

    /** plugin.xml `fileType` and `virtualFileSystem` extensions; ones whose classes are missing are skipped. */
    private fun registerFileTypesAndSystems() {
        for (d in ExtensionsRegistry.declarations("com.intellij.fileType")) {
            try {
                val cls = Class.forName(d.element.attr("implementationClass"), true, d.plugin.classLoader)
                val type = d.element.attr("fieldName")?.let { cls.getField(it).get(null) } ?: HostReflection.newInstance(cls)
                FileTypeManager.getInstance().registerFileType(type as FileType, *(d.element.attr("extensions") ?: "").split(';').filter { it.isNotEmpty() }.toTypedArray())
            } catch (e: ReflectiveOperationException) {
                System.err.println("[host] file type ${d.element.attr("name")} not registered: $e")
            } catch (e: LinkageError) {
                System.err.println("[host] file type ${d.element.attr("name")} not registered: $e")
            }
        }
        for (d in ExtensionsRegistry.declarations("com.intellij.virtualFileSystem")) {
            try {
                val fs = HostReflection.newInstance(Class.forName(d.element.attr("implementationClass"), true, d.plugin.classLoader))
                VirtualFileManager.getInstance().registerFileSystem(fs as VirtualFileSystem)
            } catch (e: ReflectiveOperationException) {
                System.err.println("[host] file system ${d.element.attr("key")} not registered: $e")
            } catch (e: LinkageError) {
                System.err.println("[host] file system ${d.element.attr("key")} not registered: $e")
            }
        }
    }

    /** Application start: AppLifecycleListener.appFrameCreated, then appStarted. */
    fun start(args: List<String> = emptyList()) {
        onEdt {
            val publisher = application.messageBus.syncPublisher(AppLifecycleListener.TOPIC)
            publisher.appFrameCreated(args)
            publisher.appStarted()
        }
    }

    /** Opens [dir] as the project and waits (bounded) for its start-up activities. */
    fun openProject(dir: Path): Project {
        val (p, activities) = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
        project = p
        try {
            activities.get(60, TimeUnit.SECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
            out.println("[host] start-up activities still running after 60 s")
        }
        flushEdt()
        out.println("project opened: ${p.basePath}")
        return p
    }

    /** Saves documents and settings, closes the project and disposes the application. */
    fun shutdown() {
        if (application.isDisposed) return
        onEdt {
            val publisher = application.messageBus.syncPublisher(AppLifecycleListener.TOPIC)
            publisher.appWillBeClosed(false)
            publisher.appClosing()
            FileDocumentManager.getInstance().saveAllDocuments()
        }
        project?.let { p -> onEdt { (ProjectManager.getInstance() as ProjectManagerImpl).closeProject(p) } }
        project = null
        Disposer.dispose(application)
    }

    private fun project(): Project = project ?: error("no project open")

    fun fileEditorManager(): FileEditorManager = FileEditorManager.getInstance(project())

    /** The editor commands act on: the selected tab's text editor. */
    fun currentEditor(): Editor? = (fileEditorManager().selectedEditor as? TextEditor)?.editor

    /** The Project view node the next `action` acts on (`node` command), as from the view's popup menu. */
    private var selectedNode: com.intellij.ide.projectView.ProjectViewNode<*>? = null
    /** The nodes selected with it (`node <path> <path>...`), the first being [selectedNode]. */
    private var selectedNodes: List<com.intellij.ide.projectView.ProjectViewNode<*>> = emptyList()

    fun dataContext(): DataContext {
        val p = project
        val fem = p?.let { FileEditorManager.getInstance(it) }
        // Reading the selection clears it, so a `node` command affects only the next data context,
        // while the platform's Project view selection stays until changed.
        val node = selectedNode.also { selectedNode = null }
        val files = selectedNodes.mapNotNull { it.getVirtualFile() }.also { selectedNodes = emptyList() }
        val fileEditor: FileEditor? = if (node != null) null else fem?.selectedEditor
        val editor = if (node != null) null else p?.let { currentEditor() }
        val file = if (node != null) node.getVirtualFile() else fem?.selectedFiles?.firstOrNull()
        return DataContext { id ->
            when (id) {
                CommonDataKeys.PROJECT.name -> p
                CommonDataKeys.EDITOR.name -> editor
                CommonDataKeys.VIRTUAL_FILE.name -> file
                CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> if (files.size > 1) files.toTypedArray() else file?.let { arrayOf(it) }
                PlatformCoreDataKeys.FILE_EDITOR.name -> fileEditor
                // The Python plug-in's PSI of a .py file.
                CommonDataKeys.PSI_FILE.name -> file?.takeIf { p != null && it.extension == "py" }?.let { com.jetbrains.python.psi.impl.PyFileImpl(p!!, it) }
                PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> editor?.contentComponent ?: fileEditor?.preferredFocusedComponent
                else -> null
            }
        }
    }

    /** Runs one command line (see README "Start (launcher)"); false after `quit`. */
    fun run(line: String): Boolean {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return true
        val name = text.substringBefore(' ')
        val arg = text.substringAfter(' ', "").trim()
        try {
            when (name) {
                "open" -> onEdt { open(arg) }
                "action" -> onEdt { performAction(arg) }
                "caret" -> onEdt { editor()?.let { it.caretModel.moveToOffset(offsetOf(it, arg)); out.println("caret at ${position(it)}") } }
                "type" -> onEdt { type(arg) }
                "key" -> onEdt { key(arg) }
                "select" -> onEdt { select(arg) }
                "answer" -> HostQuestions.queue(arg)
                "save" -> onEdt {
                    FileDocumentManager.getInstance().saveAllDocuments()
                    application.saveSettings()
                    project?.let { (it as com.intellij.serviceContainer.ComponentManagerImpl).saveSettings() }
                    out.println("saved")
                }
                "text" -> onEdt {
                    // A tab showing a page (JCEF) prints the page it was given.
                    val page = fileEditorManager().selectedEditor?.let { JBCefBrowser.of(it.component) }
                    if (currentEditor() == null && page != null) out.println("----- ${fileEditorManager().selectedFiles.first().name}\n${page.html}\n-----")
                    else editor()?.let { out.println("----- ${it.virtualFile?.name ?: "document"}\n${it.document.text}\n-----") }
                }
                "outputs" -> onEdt { editor()?.let { printOutputs(it) } }
                "wait" -> Thread.sleep(arg.toLongOrNull() ?: 0)
                "statusbar" -> onEdt {
                    com.intellij.openapi.wm.WindowManager.getInstance().getStatusBar(project())?.texts()?.forEach { (id, text) -> out.println("[$id] $text") }
                }
                "settings" -> onEdt { com.intellij.openapi.options.ShowSettingsUtil.getInstance().showSettingsDialog(project, arg) }
                "screenshot" -> onEdt { // the selected tab; a dialog paints itself on `answer screenshot <png>`
                    fileEditorManager().selectedEditor?.component?.let { com.intellij.openapi.ui.DialogWrapper.paintToPng(it, arg) } ?: out.println("screenshot: no tab open")
                }
                "toolwindow" -> onEdt {
                    val window = com.intellij.openapi.wm.ToolWindowManager.getInstance(project()).getToolWindow(arg)
                        ?: return@onEdt out.println("toolwindow: no tool window $arg")
                    out.println("----- $arg")
                    window.contentManager.contents.forEach { printTexts(it.component) }
                    out.println("-----")
                }
                "close" -> onEdt { close() }
                "projectview" -> onEdt { viewChildren(nodeAt(arg)).forEach { out.println("  " + it.presentation.presentableText) } }
                "node" -> onEdt {
                    // The whole line is one path when a node has it (names may hold spaces), else paths apart by spaces.
                    selectedNodes = (runCatching { listOf(nodeAt(arg)) }.getOrNull() ?: arg.split(' ').map { nodeAt(it) })
                        .mapNotNull { it as? com.intellij.ide.projectView.ProjectViewNode<*> }
                    selectedNode = selectedNodes.firstOrNull()
                }
                "navigate" -> onEdt { nodeAt(arg)?.navigate(true)?.also { out.println("navigated to $arg") } }
                "quit" -> { out.println("bye"); shutdown(); return false }
                else -> {
                    val extra = extraCommands[name]
                    when {
                        extra != null -> onEdt { extra(arg) }
                        name == "click" -> onEdt { click(arg) } // after a test's own `click` (a page's, Welcome)
                        else -> out.println("unknown command: $name")
                    }
                }
            }
        } catch (t: Throwable) {
            out.println("$name failed: $t")
        }
        flushEdt()
        return true
    }

    private fun open(arg: String) {
        val base = project?.basePath?.let { Path.of(it) }
        val path = if (base != null) base.resolve(arg) else Path.of(arg)
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
        if (file == null) {
            out.println("no such file: $path")
            return
        }
        val editors = fileEditorManager().openFile(file, true)
        out.println("opened ${file.path} in ${editors.joinToString { it.name }}")
    }

    fun performAction(id: String) {
        val action = ActionManager.getInstance().getAction(id)
        if (action == null) {
            out.println("unknown action: $id")
            return
        }
        val event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.MAIN_MENU, dataContext())
        // The platform would show a group as a menu, but here its child ids are printed instead,
        // with "-" for each separator slot.
        if (action is ActionGroup) {
            action.update(event)
            if (!event.presentation.isEnabledAndVisible) {
                out.println("group $id is hidden here")
                return
            }
            val ids = (ActionManager.getInstance() as ActionManagerImpl).childIds(id)
            out.println("group $id: ${ids.joinToString { it ?: "-" }}")
            return
        }
        perform(id, action, event)
    }

    private fun perform(id: String, action: AnAction, event: AnActionEvent) {
        action.update(event)
        if (!event.presentation.isEnabledAndVisible) {
            out.println("action $id is not available here")
            return
        }
        action.actionPerformed(event)
        out.println("performed $id")
    }

    private fun editor(): Editor? = currentEditor().also { if (it == null) out.println("no text editor open") }

    /** Clicks the link of a shown editor banner, else the action of a shown notification, that reads [text] (newest first). */
    private fun click(text: String) {
        val link = com.intellij.ui.EditorNotifications.getInstance(project()).banners.reversed().flatMap { componentsUnder(it) }
            .firstOrNull { (it as? javax.swing.AbstractButton)?.text == text } as javax.swing.AbstractButton?
        if (link != null) return link.doClick().also { out.println("clicked $text") }
        val shown = com.intellij.notification.impl.NotificationPrinter.shown.filter { !it.isExpired && (it.project == null || it.project == project) }
        val (notification, action) = shown.reversed().firstNotNullOfOrNull { n -> n.actions.firstOrNull { it.templatePresentation.text == text }?.let { n to it } }
            ?: return out.println("click: no banner link or notification action \"$text\" shown")
        val context = dataContext()
        perform(text, action, AnActionEvent.createFromAnAction(action, null, ActionPlaces.NOTIFICATION,
            DataContext { if (it == com.intellij.notification.NotificationAction.NOTIFICATION.name) notification else context.getData(it) }))
    }

    private fun type(arg: String) {
        val editor = editor() ?: return
        val ctx = dataContext()
        var i = 0
        while (i < arg.length) {
            val c = arg[i]
            if (c == '\\' && i + 1 < arg.length) {
                when (arg[i + 1]) {
                    'n' -> { EditorActionManager.getInstance().getActionHandler("EditorEnter")!!.execute(editor, null, ctx); i += 2; continue }
                    't' -> { EditorActionManager.getInstance().getActionHandler("EditorTab")!!.execute(editor, null, ctx); i += 2; continue }
                    '\\' -> { TypedAction.getInstance().actionPerformed(editor, '\\', ctx); i += 2; continue }
                }
            }
            TypedAction.getInstance().actionPerformed(editor, c, ctx)
            i++
        }
        out.println("caret at ${position(editor)}")
    }

    private fun key(id: String) {
        val handler = EditorActionManager.getInstance().getActionHandler(id)
        if (handler != null) {
            val editor = editor() ?: return
            handler.execute(editor, null, dataContext())
            out.println("caret at ${position(editor)}")
        } else {
            performAction(id)
        }
    }

    private fun select(arg: String) {
        val editor = editor() ?: return
        val parts = arg.split(Regex("\\s+"))
        require(parts.size == 2) { "select <from> <to>" }
        val from = offsetOf(editor, parts[0])
        val to = offsetOf(editor, parts[1])
        editor.selectionModel.setSelection(from, to)
        editor.caretModel.moveToOffset(to)
        out.println("selected \"${editor.selectionModel.selectedText.orEmpty()}\"")
    }

    private fun viewChildren(node: com.intellij.ide.util.treeView.AbstractTreeNode<*>?) = com.intellij.ide.projectView.ProjectView.getInstance(project()).let { view ->
        if (node != null) view.childrenOf(node) else { view.refresh(); view.topLevel }
    }

    /** The Project view node at `<name>/<name>/...` (each a node's first text fragment); empty: the root (null). */
    private fun nodeAt(path: String): com.intellij.ide.util.treeView.AbstractTreeNode<*>? {
        var node: com.intellij.ide.util.treeView.AbstractTreeNode<*>? = null
        for (name in path.split('/').filter { it.isNotEmpty() }) {
            node = viewChildren(node).firstOrNull { it.presentation.coloredText.firstOrNull()?.first == name }
                ?: error("no Project view node $name")
        }
        return node
    }

    private fun close() {
        val file = fileEditorManager().selectedFiles.firstOrNull()
        if (file == null) {
            out.println("nothing to close")
            return
        }
        fileEditorManager().closeFile(file)
        out.println("closed ${file.path}")
    }

    /** [c] and the components under it, level by level. */
    private fun componentsUnder(c: java.awt.Component): List<java.awt.Component> =
        generateSequence(listOf(c)) { l -> l.flatMap { (it as? java.awt.Container)?.components?.toList().orEmpty() }.ifEmpty { null } }.flatten().toList()

    /** The output components under each cell of a notebook editor, with the text they show (shortened). */
    private fun printOutputs(editor: Editor) {
        val manager = NotebookCellInlayManager.get(editor) ?: return out.println("outputs: not a notebook editor")
        for (cell in manager.cells) {
            val shown = cell.outputComponents.joinToString(" | ") { c ->
                val text = componentsUnder(c).firstNotNullOfOrNull { (it as? javax.swing.text.JTextComponent)?.text ?: (it as? javax.swing.JLabel)?.text?.ifEmpty { null } }
                c.javaClass.simpleName + (text?.let { " \"" + it.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(60) + "\"" } ?: "")
            }
            out.println("cell ${cell.intervalOrNull?.ordinal}: ${shown.ifEmpty { "(no outputs)" }}")
        }
    }

    /** The rows of tables, and the text of fields and labels, in a tool window's components. */
    private fun printTexts(c: java.awt.Component) {
        when (c) {
            is javax.swing.JTable -> for (r in 0 until c.rowCount) out.println((0 until c.columnCount).joinToString(" | ") { "${c.getValueAt(r, it)}" })
            is javax.swing.text.JTextComponent -> c.text.takeIf { it.isNotBlank() }?.let(out::println)
            is javax.swing.JLabel -> c.text?.takeIf { it.isNotBlank() }?.let(out::println)
            is java.awt.Container -> c.components.forEach(::printTexts)
        }
    }

    /** `<line>[:<column>]`, both counted from 1. */
    private fun offsetOf(editor: Editor, pos: String): Int {
        val line = pos.substringBefore(':').toInt() - 1
        val column = pos.substringAfter(':', "1").toInt() - 1
        return editor.logicalPositionToOffset(LogicalPosition(line.coerceAtLeast(0), column.coerceAtLeast(0)))
    }

    private fun position(editor: Editor): String = editor.caretModel.logicalPosition.let { "${it.line + 1}:${it.column + 1}" }

    /** Runs [body] on the Swing EDT and waits for it. */
    fun onEdt(body: () -> Unit) {
        if (EventQueue.isDispatchThread()) body() else {
            var failure: Throwable? = null
            EventQueue.invokeAndWait { try { body() } catch (t: Throwable) { failure = t } }
            failure?.let { throw it }
        }
    }

    /** Lets the EDT run what was queued with invokeLater so far. */
    fun flushEdt() {
        if (!EventQueue.isDispatchThread()) EventQueue.invokeAndWait {}
    }
}
