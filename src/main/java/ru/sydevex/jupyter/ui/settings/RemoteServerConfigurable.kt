package ru.sydevex.jupyter.ui.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.JBUI
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import ru.sydevex.jupyter.remote.JupyterHubClient
import ru.sydevex.jupyter.remote.RemoteHttpException
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings.ServerEntry
import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * Configures one saved server — either a plain Jupyter `/api` server or a `JupyterHub` (which is
 * resolved to the user's own server). The API token and JupyterHub password are kept separately
 * via [JupyterServerTokens], keyed by [ServerEntry.id].
 */
internal class RemoteServerConfigurable(
    private val project: Project,
    private val entry: ServerEntry,
    private val treeUpdater: Runnable,
) : NamedConfigurable<ServerEntry>(false, treeUpdater) {

    private val nameField = JBTextField(entry.name)
    private var initialName = entry.name

    private val urlField = JBTextField(entry.baseUrl)
    private val typeCombo = ComboBox(arrayOf("Jupyter Server", "JupyterHub")).apply {
        // Index 1 means JupyterHub, matching hubSelected().
        selectedIndex = if (entry.hub) 1 else 0
    }
    private val tokenField = JBPasswordField()
    // When on, the plugin routes its requests through the IDE's HTTP proxy; off = direct connection.
    private val useIdeProxyCheck = JBCheckBox("Use IDE proxy", entry.useIdeProxy)
    private val statusLabel = JBLabel("")
    private var lastErrorDetails: String? = null     // full details text, shown via the Details link
    private var lastErrorTitle: String = "Connection Details"   // title of the details popup
    private val detailsLink = ActionLink("Details") { showErrorDetails() }.apply { isVisible = false }

    private var initialToken = ""         // stored token (compare-only)
    private var tokenAuthoritative = false // true once the stored token has loaded or the user edited the field
    private var pendingToken: String? = null  // non-null only when the user edited the token

    // JupyterHub username/password (used to sign in when no token is given). The password is
    // stored like the token and loaded asynchronously.
    private val usernameField = JBTextField(entry.username)
    private var initialUsername = entry.username
    private val passwordField = JBPasswordField()
    private var initialPassword = ""
    private var passwordAuthoritative = false
    private var pendingPassword: String? = null

    override fun getDisplayName(): String = entry.name

    override fun getBannerSlogan(): String = entry.name

    override fun getEditableObject(): ServerEntry = entry

    override fun setDisplayName(name: String) {
        entry.name = name
    }

    private fun hubSelected(): Boolean = typeCombo.selectedIndex == 1

    override fun isModified(): Boolean {
        // Compared with the name last applied, because the live listener already writes edits
        // into entry.name.
        if (nameField.text.trim() != initialName) return true
        if (urlField.text.trim() != entry.baseUrl) return true
        if (hubSelected() != entry.hub) return true
        if (useIdeProxyCheck.isSelected != entry.useIdeProxy) return true
        if (usernameField.text.trim() != initialUsername) return true
        // Token/password count only once authoritative, compared against the loaded value.
        if (tokenAuthoritative && String(tokenField.password) != initialToken) return true
        if (passwordAuthoritative && String(passwordField.password) != initialPassword) return true
        return false
    }

    override fun apply() {
        val newName = nameField.text.trim()
        // A blank name keeps the previous one; nameValidation() reports it separately.
        if (newName.isNotEmpty()) entry.name = newName
        initialName = entry.name
        entry.baseUrl = urlField.text.trim()
        entry.hub = hubSelected()
        entry.useIdeProxy = useIdeProxyCheck.isSelected
        entry.username = usernameField.text.trim()
        initialUsername = entry.username
        // Only stage token/password when they differ from the loaded value; remember the
        // committed value as the new baseline.
        val t = String(tokenField.password)
        // Staged only after the stored value has loaded or the field was edited; updating the
        // baseline makes isModified() false again after apply.
        if (tokenAuthoritative && t != initialToken) {
            pendingToken = t
            initialToken = t
        }
        val p = String(passwordField.password)
        if (passwordAuthoritative && p != initialPassword) {
            pendingPassword = p
            initialPassword = p
        }
    }

    /** Returns an error when the server name is blank. */
    fun nameValidation(): ValidationInfo? =
        if (nameField.text.isBlank()) ValidationInfo("Server name cannot be empty", nameField) else null

    /** Returns the staged token edit (entry id to token) once, or null if there is none. */
    fun takePendingToken(): Pair<String, String>? = pendingToken?.also { pendingToken = null }?.let { entry.id to it }

    /** Returns the staged password edit (entry id to password) once, or null if there is none. */
    fun takePendingPassword(): Pair<String, String>? = pendingPassword?.also { pendingPassword = null }?.let { entry.id to it }

    override fun createOptionsPanel(): JComponent {
        tokenField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { tokenAuthoritative = true }
            override fun removeUpdate(e: DocumentEvent) { tokenAuthoritative = true }
            override fun changedUpdate(e: DocumentEvent) { tokenAuthoritative = true }
        })
        // Typing a name live-updates the tree entry.
        nameField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                val n = nameField.text.trim()
                // Blank names are not pushed to the tree, so the node never shows an empty label.
                if (n.isNotEmpty()) {
                    entry.name = n
                    treeUpdater.run()
                }
            }
        })
        // Like the token field: any edit makes the password authoritative.
        passwordField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { passwordAuthoritative = true }
            override fun removeUpdate(e: DocumentEvent) { passwordAuthoritative = true }
            override fun changedUpdate(e: DocumentEvent) { passwordAuthoritative = true }
        })

        // Re-sync the username field each time the panel is built.
        usernameField.text = entry.username

        // The stored secrets load when the panel is first built, not when the configurable is
        // created.
        loadTokenAsync()
        loadPasswordAsync()

        val isHub = object : ComponentPredicate() {
            override fun invoke(): Boolean = hubSelected()
            override fun addListener(listener: (Boolean) -> Unit) {
                // Item listeners fire for both deselect and select; both calls pass the same
                // current value.
                typeCombo.addItemListener { listener(hubSelected()) }
            }
        }

        return panel {
            // Text fields are 36 columns wide and fill the row.
            row("Name:") { cell(nameField).columns(36).align(AlignX.FILL) }
            row("Type:") { cell(typeCombo) }
            row("Server URL:") {
                cell(urlField).columns(36).align(AlignX.FILL)
            }
            row("") { comment("For JupyterHub, use the hub root URL (e.g. http://127.0.0.1:8000) — the plugin resolves and spawns your /user/&lt;name&gt; server. For a plain server, its base URL (…:8888).") }
            row("Token:") { cell(tokenField).columns(36).align(AlignX.FILL) }
            row("") { comment("Leave the token blank if the server requires none. For JupyterHub use a Hub API token.") }
            // JupyterHub only: username/password sign-in when no token is given.
            row("Username:") { cell(usernameField).columns(36).align(AlignX.FILL) }.visibleIf(isHub)
            row("Password:") { cell(passwordField).columns(36).align(AlignX.FILL) }.visibleIf(isHub)
            row("") { comment("With no token, the plugin signs in with this username + password to mint a token (like PyCharm). Works with password authenticators, not OAuth/SSO.") }
                .visibleIf(isHub)
            row("") { cell(useIdeProxyCheck) }
            row("") { comment("When on, requests go through the IDE's HTTP proxy (Settings | Appearance &amp; Behavior | System Settings | HTTP Proxy). When off, the plugin connects directly, bypassing it.") }
            row {
                button("Test Connection") { testConnection() }
                cell(statusLabel)
                cell(detailsLink)
            }
        }
    }

    /**
     * Loads the stored token off the EDT. On the EDT it becomes the baseline and fills the field,
     * unless the user already edited it; afterwards the token is marked authoritative.
     */
    private fun loadTokenAsync() {
        // Read the id on the EDT before handing work to the pooled thread.
        val id = entry.id
        ApplicationManager.getApplication().executeOnPooledThread {
            val token = JupyterServerTokens.getToken(id).orEmpty()
            // ModalityState.any() lets this run while the modal settings dialog is open; otherwise
            // it would wait until the dialog closed.
            ApplicationManager.getApplication().invokeLater({
                // If the user typed before the load finished, the baseline stays as it was
                // (empty), so their edit still counts as a change.
                initialToken = if (tokenAuthoritative) initialToken else token   // keep a user edit
                // Fill the field only when it is untouched and still empty; setting the text fires
                // the document listener, which also marks the token authoritative.
                if (!tokenAuthoritative && String(tokenField.password).isEmpty()) {
                    tokenField.text = token
                }
                // This also covers an empty stored token, where no document event fires; until
                // here apply() never stages a token, so an unloaded field cannot overwrite the
                // stored one.
                tokenAuthoritative = true
            }, ModalityState.any())
        }
    }

    /** Loads the stored JupyterHub password like [loadTokenAsync]. */
    private fun loadPasswordAsync() {
        val id = entry.id
        ApplicationManager.getApplication().executeOnPooledThread {
            val password = JupyterServerTokens.getPassword(id).orEmpty()
            ApplicationManager.getApplication().invokeLater({
                // Same rule as the token: a password edited before the load keeps the empty
                // baseline.
                initialPassword = if (passwordAuthoritative) initialPassword else password
                if (!passwordAuthoritative && String(passwordField.password).isEmpty()) {
                    passwordField.text = password
                }
                // Covers an empty stored password, where setting no text fires no document event.
                passwordAuthoritative = true
            }, ModalityState.any())
        }
    }

    private fun testConnection() {
        val baseUrl = urlField.text.trim()
        // Snapshot every UI value on the EDT; the background task must not read Swing components.
        val token = String(tokenField.password)
        val username = usernameField.text.trim()
        val password = String(passwordField.password)
        val hub = hubSelected()
        val useIdeProxy = useIdeProxyCheck.isSelected
        setStatus(null, "Connecting…", null)
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Testing Jupyter server", true) {
            override fun run(indicator: ProgressIndicator) {
                var mintedToken: String? = null
                val result = runCatching {
                    val config = if (hub) {
                        // JupyterHub: resolve (or mint) a token, then resolve the user's single-user server.
                        val httpClient = JupyterHubClient.newHttpClient(useIdeProxy)
                        val resolved = when (val t = JupyterHubClient.resolveToken(
                            baseUrl, token, username, password, httpClient,
                        )) {
                            is JupyterHubClient.TokenResult.Failed -> throw IOException(t.message)
                            is JupyterHubClient.TokenResult.Ok -> t
                        }
                        // Remembered so the minted token can be shown in the field even if
                        // resolving the server fails afterwards.
                        if (resolved.minted) mintedToken = resolved.token
                        when (val r = JupyterHubClient(baseUrl, resolved.token, useIdeProxy, httpClient)
                            .resolveSingleUserServer { indicator.isCanceled }) {
                            is JupyterHubClient.Resolve.Ok -> r.singleUserConfig
                            is JupyterHubClient.Resolve.Error -> throw r.status?.let {
                                // An HTTP status yields a RemoteHttpException so failureSummary()
                                // can report it; without one a plain IOException is thrown.
                                RemoteHttpException(it, "GET", URI.create(baseUrl), r.message)
                            } ?: IOException(r.message)
                            // Cancellation ends as a failure, so the status reads "Connection
                            // error".
                            JupyterHubClient.Resolve.Cancelled -> throw IOException("Cancelled.")
                        }
                    } else {
                        RemoteServerConfig(baseUrl, token, useIdeProxy)
                    }
                    // Listing kernelspecs is the probe for both server types; an empty list is
                    // reported as a warning, not an error.
                    RemoteJupyterClient(config).listKernelspecs()
                }
                ApplicationManager.getApplication().invokeLater({
                    // Put a minted token into the field regardless of the outcome.
                    mintedToken?.let { minted -> if (String(tokenField.password) != minted) tokenField.text = minted }
                    result.fold(onSuccess = { specs ->
                        val effectiveToken = mintedToken ?: token
                        val insecure = baseUrl.startsWith("http://") && (effectiveToken.isNotBlank() || password.isNotBlank())
                        if (specs.isEmpty()) {
                            // Reaching the server but finding no kernels takes priority over the
                            // insecure-connection warning.
                            setStatus(AllIcons.General.Warning, "Reached the server, but it reported no kernels.", null)
                        } else if (insecure) {
                            setStatus(
                                AllIcons.General.Warning, "Connected, but insecure",
                                "Credentials are sent over plain http:// and are NOT encrypted — anyone " +
                                    "on the network path can read your token/password. Use an https:// URL if " +
                                    "the server supports it.\n\n" +
                                    "Kernels: ${specs.joinToString { it.name }}",
                                "Insecure Connection",
                            )
                        } else {
                            // Success clears any earlier details, so the Details link is hidden.
                            setStatus(AllIcons.General.InspectionsOK, "OK — kernels: ${specs.joinToString { it.name }}", null)
                        }
                    }, onFailure = { e ->
                        setStatus(AllIcons.General.Error, failureSummary(e), errorDetails(e))
                    })
                }, ModalityState.any())
            }
        })
    }

    /** Sets the status line; a non-null [details] shows a clickable "Details" link popup. */
    private fun setStatus(icon: Icon?, text: String, details: String?, title: String = "Connection Error") {
        statusLabel.icon = icon
        statusLabel.text = text
        lastErrorDetails = details
        lastErrorTitle = title
        // The Details link is visible only while there is text for the popup.
        detailsLink.isVisible = details != null
    }

    /** Short one-line status for a failure (the details link carries the rest). */
    private fun failureSummary(e: Throwable): String = when {
        // Checked before the general HTTP case so an auth rejection gets its own wording.
        e is RemoteHttpException && e.isAuthRejected -> "Token rejected (HTTP ${e.status})"
        e is RemoteHttpException -> "Server error (HTTP ${e.status})"
        else -> "Connection error"
    }

    /** Full technical detail for the Details link, so the panel itself stays terse. */
    private fun errorDetails(e: Throwable): String = buildString {
        // A refused connection gets a plain hint; other errors lead with their message or, when it
        // is null, the class name.
        val headline = when (e) {
            is ConnectException -> "Could not reach the server — is one running at that URL?"
            else -> e.message ?: e.javaClass.simpleName
        }
        appendLine(headline)
        appendLine()
        append(e.javaClass.name)
        // The message is appended only when non-blank, so the line is never just "ClassName: ".
        e.message?.takeIf { it.isNotBlank() }?.let { append(": ").append(it) }
    }

    /** Shows [lastErrorDetails] in a copyable popup anchored below the Details link. */
    private fun showErrorDetails() {
        // Nothing to show when no details were set.
        val text = lastErrorDetails ?: return
        val area = JBTextArea(text).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            border = JBUI.Borders.empty(8)
        }
        // JBUI.size scales the 460x180 popup for HiDPI.
        val scroll = JBScrollPane(area).apply { preferredSize = JBUI.size(460, 180) }
        JBPopupFactory.getInstance()
            .createComponentPopupBuilder(scroll, area)
            .setTitle(lastErrorTitle)
            .setResizable(true)
            .setMovable(true)
            .setRequestFocus(true)
            .createPopup()
            .showUnderneathOf(detailsLink)
    }

}
