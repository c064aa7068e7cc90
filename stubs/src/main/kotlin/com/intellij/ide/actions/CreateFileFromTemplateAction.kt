// Stand-in for the IntelliJ Platform: "New → <file kind>": asks a name (and a kind when there are several), makes the
// file from the kind's internal file template (plugin.xml internalFileTemplate, resource
// fileTemplates/internal/<name>.<extension>.ft, taken as it is) in the chosen folder and opens it.
package com.intellij.ide.actions

import com.intellij.ide.plugins.attr
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import java.io.File
import java.net.JarURLConnection
import java.nio.file.Path
import javax.swing.Icon

abstract class CreateFileFromTemplateAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon) {
    protected abstract fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder)

    protected abstract fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null && targetDirectory(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val dir = PsiDirectory(project, targetDirectory(e) ?: return)
        val builder = BuilderImpl()
        buildDialog(project, dir, builder)
        if (builder.kinds.isEmpty()) return
        val name = Messages.showInputDialog(project, "Name:", builder.title, null)?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val kind = if (builder.kinds.size == 1) 0 else HostQuestions.choose("choice", builder.title, "Kind:", builder.kinds.map { it.first })
        if (kind < 0) return
        val templateName = builder.kinds[kind].second
        val (extension, text) = internalTemplate(templateName) ?: run {
            HostQuestions.out.println("no internal file template \"$templateName\"")
            return
        }
        // Slashes in the name make no subfolders here, unlike the platform, which creates them.
        val fileName = if (name.endsWith(".$extension")) name else "$name.$extension"
        if (dir.virtualFile.findChild(fileName) != null) {
            Messages.showErrorDialog(project, "$fileName already exists.", builder.title)
            return
        }
        var created: VirtualFile? = null
        WriteCommandAction.runWriteCommandAction(project, getActionName(dir, name, templateName), null, Runnable {
            created = dir.virtualFile.createChildData(this, fileName).also { it.setBinaryContent(text.toByteArray(Charsets.UTF_8)) }
        })
        created?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    }

    /** The selected folder, the folder of the selected file (on its own file system), or the project folder. */
    private fun targetDirectory(e: AnActionEvent): VirtualFile? {
        val selected = e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { if (it.isDirectory) it else it.parent }
        // The project-folder fallback is the stub's own; the platform needs a directory from the
        // IDE view.
        return selected ?: e.project?.basePath?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) }
    }

    private class BuilderImpl : CreateFileFromTemplateDialog.Builder {
        var title = ""
        val kinds = ArrayList<Pair<String, String>>()

        override fun setTitle(title: String) = apply { this.title = title }

        override fun addKind(kind: String, icon: Icon?, templateName: String) = apply { kinds.add(kind to templateName) }
    }

    private companion object {
        const val FOLDER = "fileTemplates/internal"

        /** The extension and text of the internal template [name] a plug-in declares. */
        fun internalTemplate(name: String): Pair<String, String>? {
            for (d in ExtensionsRegistry.declarations("com.intellij.internalFileTemplate").filter { it.element.attr("name") == name }) {
                val loader = d.plugin.classLoader
                for (folder in loader.getResources(FOLDER)) {
                    val entries = when (folder.protocol) {
                        "file" -> File(folder.toURI()).list()?.toList().orEmpty()
                        "jar" -> (folder.openConnection() as JarURLConnection).jarFile.entries().toList()
                            .map { it.name }.filter { it.startsWith("$FOLDER/") }.map { it.removePrefix("$FOLDER/") }
                        else -> emptyList()
                    }
                    val entry = entries.firstOrNull { it.startsWith("$name.") && it.endsWith(".ft") } ?: continue
                    val text = loader.getResourceAsStream("$FOLDER/$entry")?.use { String(it.readAllBytes(), Charsets.UTF_8) } ?: continue
                    return entry.removePrefix("$name.").removeSuffix(".ft") to text
                }
            }
            return null
        }
    }
}
