/*
 * Shows one remote Jupyter server as a tree node whose label and location come from its settings
 * entry and whose children come from remoteChildren. The entry is looked up again on each access,
 * so a renamed server shows its new name the next time the node is updated.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.settings.JupyterServersSettings

/**
 * A configured remote Jupyter server shown as a root node of the remote files
 * tree. Its children are the server's own file tree, loaded via [remoteChildren].
 */
class RemoteServerNode(
    project: Project,
    root: RemoteJupyterVirtualFile,
    settings: ViewSettings,
) : ProjectViewNode<RemoteJupyterVirtualFile>(project, root, settings) {

    /**
     * Null when no configured server has this root's serverId, so callers fall back to the raw id.
     */
    private val entry
        get() = JupyterServersSettings.getInstance(project!!).servers
            .firstOrNull { it.id == value.serverId }

    override fun getChildren(): Collection<AbstractTreeNode<*>> =
        remoteChildren(project!!, value, settings)

    /**
     * Shows an expander even though the listing is only requested once children are asked for.
     */
    override fun isAlwaysShowPlus(): Boolean = true
    override fun getWeight(): Int = 90
    override fun getVirtualFile(): VirtualFile = value
    /**
     * Accepts every remote file from the same server, whatever its path.
     */
    override fun contains(file: VirtualFile): Boolean =
        file is RemoteJupyterVirtualFile && file.serverId == value.serverId

    override fun update(presentation: PresentationData) {
        presentation.setIcon(AllIcons.Webreferences.Server)
        presentation.addText(
            "Jupyter: ${entry?.name ?: value.serverId}",
            SimpleTextAttributes.REGULAR_ATTRIBUTES,
        )
        presentation.setLocationString(entry?.baseUrl)
    }

}
