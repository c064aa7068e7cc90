package ru.sydevex.jupyter.ui.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MasterDetailsComponent
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.text.UniqueNameGenerator

import java.util.UUID

import javax.swing.JComponent

import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.JupyterServersSettings.ServerEntry
import ru.sydevex.jupyter.ui.remotefiles.RemoteServerFiles

/**
 * The "Jupyter Servers" master-details page. It starts with a permanent "IDE-Managed Server" node
 * ([IdeManagedServerConfigurable]); remote servers become further nodes ([RemoteServerConfigurable]).
 * Server add/delete/edit are staged here in the tree and written to [JupyterServersSettings] in [apply].
 */
internal class JupyterServersMasterDetails(
  private val project: Project,
) : MasterDetailsComponent() {

  private val settings: JupyterServersSettings = JupyterServersSettings.getInstance(project)

  private var treeInitialized = false

  override fun getDisplayName(): String = "Jupyter Servers"

  override fun createComponent(): JComponent {
    // initTree runs only once, even if createComponent is called again.
    if (!treeInitialized) {
      initTree()
      treeInitialized = true
    }
    return super.createComponent()
  }

  // Re-load the tree from persisted servers (each node edits its own copy of the entry).
  override fun reset() {
    myRoot.removeAllChildren()
    addNode(MyNode(IdeManagedServerConfigurable(project)), myRoot)
    for (server in settings.servers) {
      // Field-by-field copy: a field added to ServerEntry must also be added here, or it is lost
      // on the next apply.
      val copy = ServerEntry(server.id, server.name, server.baseUrl, server.hub, server.username, server.useIdeProxy)
      addNode(MyNode(RemoteServerConfigurable(project, copy, TREE_UPDATER)), myRoot)
    }
    // The base reset runs after the nodes are rebuilt, so it reaches the new configurables.
    super.reset()
    (myRoot.firstChild as? MyNode)?.let { selectNodeInTree(it) }
  }

  // Apply the staged edits (adds/removes/renames) to persisted state; secret-store writes go to a pooled thread.
  override fun apply() {
    super.apply()
    val newEntries = remoteEntries()
    val newIds = newEntries.mapTo(HashSet()) { it.id }
    // Servers removed in this edit session: clear their secrets from the store.
    val removedIds = settings.servers.mapNotNull { it.id.takeIf { id -> id !in newIds } }
    // removedIds is computed from the old list above, so it has to stay before this overwrite.
    settings.servers = newEntries
    RemoteServerFiles.getInstance(project).serversChanged()

    // Pending tokens and passwords are collected here, so the pooled thread gets only these pairs
    // and never reads the configurables.
    val tokens = remoteConfigurables().mapNotNull { it.takePendingToken() }
    val passwords = remoteConfigurables().mapNotNull { it.takePendingPassword() }
    if (tokens.isNotEmpty() || passwords.isNotEmpty() || removedIds.isNotEmpty()) {
      ApplicationManager.getApplication().executeOnPooledThread {
        // Removals run first, so a server's secrets are cleared before any new values are written.
        removedIds.forEach { JupyterServerTokens.removeToken(it) }
        tokens.forEach { (id, token) -> JupyterServerTokens.setToken(id, token) }
        passwords.forEach { (id, password) -> JupyterServerTokens.setPassword(id, password) }
      }
    }
  }

  override fun wasObjectStored(editableObject: Any?): Boolean = true

  /**
   * Only nodes whose editable object is a ServerEntry can be deleted, so the IDE-Managed node
   * always stays.
   */
  override fun createActions(fromPopup: Boolean): ArrayList<AnAction> = arrayListOf(
    AddServerAction(),
    MyDeleteAction { nodes -> nodes.all { it is MyNode && it.configurable?.getEditableObject() is ServerEntry } },
  )

  // Tree-wide unique-name check: returns the first name problem among the remote servers, if any.
  fun validate(): ValidationInfo? = remoteConfigurables().firstNotNullOfOrNull { it.nameValidation() }

  /** The remote-server entries currently in the tree (the permanent IDE-Managed node excluded). */
  private fun remoteEntries(): List<ServerEntry> {
    val list = ArrayList<ServerEntry>()
    for (i in 0 until myRoot.childCount) {
      // Nodes without a ServerEntry, such as the IDE-Managed node, are skipped.
      val entry = ((myRoot.getChildAt(i) as? MyNode)?.configurable?.getEditableObject() as? ServerEntry) ?: continue
      list.add(entry)
    }
    return list
  }

  private fun remoteConfigurables(): List<RemoteServerConfigurable> {
    val list = ArrayList<RemoteServerConfigurable>()
    for (i in 0 until myRoot.childCount) {
      (myRoot.getChildAt(i) as? MyNode)?.configurable?.let { (it as? RemoteServerConfigurable)?.let(list::add) }
    }
    return list
  }

  private inner class AddServerAction : DumbAwareAction(
    "Add Server",
    "Add a remote Jupyter server",
    AllIcons.General.Add,
  ) {
    init {
      registerCustomShortcutSet(CommonShortcuts.getInsert(), myTree)
    }

    override fun actionPerformed(e: AnActionEvent) {
      val taken = remoteEntries().map { it.name }.toSet()
      // The new name never matches the IDE-Managed label or any remote name already in the tree,
      // saved or not.
      val name = UniqueNameGenerator.generateUniqueName("Remote Server") { it != "IDE-Managed Server" && it !in taken }
      val entry = ServerEntry(
        id = UUID.randomUUID().toString(),
        name = name,
        baseUrl = "http://127.0.0.1:8888",
      )
      val node = MyNode(RemoteServerConfigurable(project, entry, TREE_UPDATER))
      addNode(node, myRoot)
      selectNodeInTree(node)
    }
  }
}
