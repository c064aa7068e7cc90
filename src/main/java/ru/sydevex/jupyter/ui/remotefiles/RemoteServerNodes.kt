package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile

/**
 * Nodes under a remote directory: an error row if loading failed, the loaded
 * children as file nodes, or a "Loading…" row while the listing is requested.
 */
internal fun remoteChildren(
    project: Project,
    dir: RemoteJupyterVirtualFile,
    settings: ViewSettings,
): Collection<AbstractTreeNode<*>> {
    // A recorded error takes precedence: while it is set, no load is requested and loaded children
    // are not shown.
    val files = RemoteServerFiles.getInstance(project)

    // A recorded error for this dir is shown on a single leaf row.
    files.error(dir)?.let { message ->
        return listOf(RemoteMessageNode(project, message, error = true, settings))
    }

    if (!dir.isLoaded) files.requestLoad(dir)
    val children = dir.loadedChildren()
    // loadedChildren can still be null right after requestLoad; then a Loading row stands in for
    // the children.
    if (children != null) return children.map { RemoteFileNode(project, it, settings) }
    // Not enumerated yet.
    return listOf(RemoteMessageNode(project, "Loading…", error = false, settings))
}
