package ru.sydevex.jupyter.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import java.io.IOException
import java.util.concurrent.CancellationException
import ru.sydevex.jupyter.kernel.KernelDescriptor
import ru.sydevex.jupyter.output.OutputTextExtractor
import ru.sydevex.jupyter.remote.JupyterHubClient
import ru.sydevex.jupyter.remote.RemoteHttpException
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.RemoteJupyterFileSystem
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.remote.RemoteKernel
import ru.sydevex.jupyter.remote.RemoteKernelChoice
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.remote.RemoteNotebookKernel
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.JupyterServersSettings.ServerEntry
import ru.sydevex.jupyter.settings.RemoteServerConfig
import ru.sydevex.jupyter.ui.remotefiles.RemoteServerFiles

/**
 * Binds a notebook to a Jupyter server's kernel.
 *
 * **Saved-server flow** ([connectToSaved]) — pick a server and **which kernel** to connect to:
 * resolve a concrete [RemoteServerConfig] ([resolveConfig], minting a token through JupyterHub
 * when needed) -> list the running kernels plus the available kernelspecs ([listChoices]) ->
 * **auto-pick** when possible, otherwise show a popup to reconnect to a running kernel or start a
 * new kernelspec ([chooseKernel]). Background tasks only gather data; every popup is shown on the
 * EDT, re-checked against project disposal.
 *
 * A kernel is then bound by opening its channels WebSocket ([RemoteKernelConnection.connect]) and
 * registering the connection with [RemoteKernelManager], so the notebook's Run Cell routes to the
 * server kernel.
 */
object RemoteConnect {
    private val LOG = Logger.getInstance(RemoteConnect::class.java)

    /** The concrete-config resolution for a saved server: resolved, errored, or cancelled. */
    internal sealed interface ConfigResult {
        data class Ok(val config: RemoteServerConfig) : ConfigResult
        data class Failed(val message: String) : ConfigResult
        data object Cancelled : ConfigResult
    }

    /** The kernel inventory for a server: choices to show, or an already-rendered error/empty report. */
    private sealed interface Listing {
        data class Ok(val choices: List<RemoteKernelChoice>) : Listing
        data class Failed(val report: Report) : Listing
    }

    /**
     * Connect to a saved server. [notebookUrl] is the `openide-jupyter-remote://` notebook to bind
     * once a kernel is chosen, or null to just probe the server ([buildReport]).
     */
    fun connectToSaved(project: Project, notebookUrl: String?, entry: ServerEntry) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Connecting to ${entry.name}", true) {
            override fun run(indicator: ProgressIndicator) {
                // A missing stored token or password becomes an empty string.
                val token = JupyterServerTokens.getToken(entry.id).orEmpty()
                val password = JupyterServerTokens.getPassword(entry.id).orEmpty()
                val resolved = resolveConfig(entry, token, password, indicator)
                val config = when (resolved) {
                    is ConfigResult.Ok -> resolved.config
                    is ConfigResult.Failed -> return report(project, resolved.message, error = true)
                    ConfigResult.Cancelled -> return
                }
                // A null notebook url only probes the server and never binds.
                if (notebookUrl == null) return buildReport(config).let { report(project, it.message, it.error) }
                // Derive the notebook's kernel directory here so the EDT popup handler only dispatches.
                val kernelDir = remoteNotebookPath(notebookUrl, entry.id)?.let { RemoteNotebookKernel.kernelDirOf(it) }
                indicator.text = "Listing kernels on ${entry.name}…"
                val listing = listChoices(config)
                val choices = when (listing) {
                    is Listing.Ok -> listing.choices
                    is Listing.Failed -> return finish(project, listing.report)
                }
                val auto = RemoteKernelChoice.autoPick(choices)
                // With a single obvious choice the bind happens on this background thread;
                // otherwise the popup must be shown on the EDT.
                if (auto != null) finish(project, connectAndBind(project, notebookUrl, config, entry.id, auto, kernelDir))
                else ApplicationManager.getApplication().invokeLater { chooseKernel(project, notebookUrl, config, entry, choices, kernelDir) }
            }
        })
    }

    /** On success refresh the notebook listing and the kernel widget; on failure show the error. */
    private fun finish(project: Project, result: Report) {
        // A non-error report refreshes the notebook listing and the kernel widget; its message is
        // not shown.
        if (!result.error) RemoteServerFiles.getInstance(project).refreshView()
        if (!result.error) KernelStatusBarWidget.refresh(project) else report(project, result.message, error = true)
    }

    /** Resolve a saved entry into a concrete config using its stored token and password. */
    internal fun resolveEntry(entry: ServerEntry, indicator: ProgressIndicator): ConfigResult {
        val token = JupyterServerTokens.getToken(entry.id).orEmpty()
        val password = JupyterServerTokens.getPassword(entry.id).orEmpty()
        return resolveConfig(entry, token, password, indicator)
    }

    /**
     * Resolve a saved server to a concrete [RemoteServerConfig] (off-EDT). Non-hub entries pass the
     * static token through; hub entries sign in or validate the token via [JupyterHubClient] and
     * persist a freshly minted token, then resolve the single-user server.
     */
    private fun resolveConfig(
        entry: ServerEntry, token: String, password: String, indicator: ProgressIndicator,
    ): ConfigResult {
        if (!entry.hub) return ConfigResult.Ok(RemoteServerConfig(entry.baseUrl, token, useIdeProxy = entry.useIdeProxy))
        indicator.text = "Signing in to JupyterHub…"
        // One HTTP client serves both the token resolution and the single-user server lookup.
        val http = JupyterHubClient.newHttpClient(entry.useIdeProxy)
        val resolved = JupyterHubClient.resolveToken(entry.baseUrl, token, entry.username, password, http)
        val effectiveToken = when (resolved) {
            is JupyterHubClient.TokenResult.Failed -> return ConfigResult.Failed(resolved.message)
            is JupyterHubClient.TokenResult.Ok -> {
                // Cache the freshly minted token; a password is never persisted.
                if (resolved.minted) JupyterServerTokens.setToken(entry.id, resolved.token)
                resolved.token
            }
        }
        indicator.text = "Resolving JupyterHub server…"
        return when (val r = JupyterHubClient(entry.baseUrl, effectiveToken, useIdeProxy = entry.useIdeProxy, http = http)
            .resolveSingleUserServer(isCanceled = { indicator.isCanceled })) {
            is JupyterHubClient.Resolve.Ok -> ConfigResult.Ok(r.singleUserConfig)
            is JupyterHubClient.Resolve.Error -> ConfigResult.Failed(r.message)
            JupyterHubClient.Resolve.Cancelled -> ConfigResult.Cancelled
        }
    }

    /** List the kernels to offer for [config] off the EDT: the running ones plus the kernelspecs. */
    private fun listChoices(config: RemoteServerConfig): Listing {
        val url = config.normalizedBase
        val client = RemoteJupyterClient(config)
        return try {
            // If the running kernels cannot be listed because of an IOException, the error is
            // logged and treated as none running, so the kernelspecs can still be offered.
            val running = try {
                client.listKernels()
            } catch (e: IOException) {
                LOG.info("Remote Jupyter: could not list running kernels on $url: ${e.message}")
                emptyList()
            }
            val choices = RemoteKernelChoice.build(client.listKernelspecsWithDefault(), running)
            // Neither running kernels nor kernelspecs were found, which is reported as an error,
            // not an empty popup.
            if (choices.isEmpty()) Listing.Failed(Report("Reached $url, but it reported no kernels — is a Jupyter server running there?", error = true))
            else Listing.Ok(choices)
        } catch (e: RemoteHttpException) {
            Listing.Failed(Report("$url: ${e.message}", error = true))
        } catch (e: IOException) {
            // Falls back to the exception's class name when it has no message.
            Listing.Failed(Report("Could not reach $url: ${(e.message ?: e.javaClass.simpleName)}.", error = true))
        }
    }

    /**
     * Show the kernel popup on the EDT, with a labelled separator above the first new kernelspec and
     * above the first running kernel. The chosen kernel is connected off the EDT in a background task.
     */
    private fun chooseKernel(
        project: Project, notebookUrl: String, config: RemoteServerConfig,
        entry: ServerEntry, choices: List<RemoteKernelChoice>, kernelDir: String?,
    ) {
        // The project may have been disposed between invokeLater and this call.
        if (project.isDisposed) return // re-check on the EDT
        // These anchors place each group's header.
        val firstNew = choices.firstOrNull { it is RemoteKernelChoice.New }
        val firstRunning = choices.firstOrNull { it is RemoteKernelChoice.Existing }
        val step = object : BaseListPopupStep<RemoteKernelChoice>("Kernel on ${entry.name}", choices) {
            override fun getTextFor(value: RemoteKernelChoice): String = when (value) {
                is RemoteKernelChoice.New -> "${value.spec.displayName}   —   ${value.spec.name}"
                is RemoteKernelChoice.Existing -> "${value.kernel.name}   —   ${value.kernel.id.take(8)}"
            }

            // Identity comparison against the two anchors means only the first element of each
            // kind gets a header. A kind with no elements has a null anchor and never matches.
            override fun getSeparatorAbove(value: RemoteKernelChoice): ListSeparator? = when {
                value === firstNew -> ListSeparator("Start New Kernel")
                value === firstRunning -> ListSeparator("Connect to Running Kernel")
                else -> null
            }

            override fun onChosen(selectedValue: RemoteKernelChoice, finalChoice: Boolean): PopupStep<*>? {
                // doFinalStep runs after the popup has closed; the connect then moves off the EDT.
                doFinalStep {
                    // Network connect off the EDT.
                    ProgressManager.getInstance().run(object : Task.Backgroundable(
                        project, "Connecting to ${entry.name}", true,
                    ) {
                        override fun run(indicator: ProgressIndicator) =
                            finish(project, connectAndBind(project, notebookUrl, config, entry.id, selectedValue, kernelDir))
                    })
                }
                return PopupStep.FINAL_CHOICE
            }
        }
        JBPopupFactory.getInstance().createListPopup(step).showCenteredInCurrentWindow(project)
    }

    // ----- notebook-file wiring ---------------------------------------------------------------

    /**
     * Connect a remote notebook [file] to a kernel on its own server. The resolve, the kernel start
     * and the WebSocket open all run in one background task under a single
     * [RemoteKernelManager.beginPending] claim; the bind itself goes through
     * [RemoteKernelManager.bindPending]. The `.ipynb` body cached in the file is forwarded to
     * [RemoteNotebookKernel.obtain].
     */
    fun connectNotebookToItsServer(project: Project, file: RemoteJupyterVirtualFile) {
        // Returns silently when the file's server entry is no longer in the settings or the file
        // has no server path.
        val entry = JupyterServersSettings.getInstance(project).servers.firstOrNull { it.id == file.serverId } ?: return
        val path = file.serverPath ?: return
        val url = file.url
        // The cached notebook body is captured before the task starts and forwarded as is.
        val notebookBytes = file.cachedContent
        val manager = RemoteKernelManager.getInstance(project)
        // A null claim means no pending connect was granted for this url, so no task is started.
        val token = manager.beginPending(url) ?: return
        // Re-check the specific file this task started for: a closed or invalid file must not keep its kernel.
        val stillValid: () -> Boolean = { file.isValid }
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            project, "Starting a kernel on ${entry.name}", true,
        ) {
            // Written on the background thread in run() and read on the EDT in onFinished, hence
            // volatile.
            @Volatile
            private var failure: String? = null

            override fun run(indicator: ProgressIndicator) {
                try {
                    val config = when (val r = resolveEntry(entry, indicator)) {
                        is ConfigResult.Failed -> { failure = r.message; return }
                        ConfigResult.Cancelled -> return
                        is ConfigResult.Ok -> r.config
                    }
                    // Another path may have bound this notebook after the claim was taken;
                    // connecting again would start or attach a second kernel.
                    if (manager.get(url) != null) return // already bound
                    val report = connectNotebookSession(project, url, config, entry.id, path, notebookBytes, token, stillValid)
                    if (report.error) failure = report.message
                } catch (e: ProcessCanceledException) {
                    // Cancellation is rethrown before the generic catch, so a cancelled task is
                    // never logged or recorded as a connect failure.
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LOG.warn("Remote Jupyter: connecting ${file.name} to ${entry.name} failed", e)
                    failure = e.message ?: e.javaClass.simpleName
                } finally {
                    manager.endPending(token, failure)
                }
            }

            override fun onFinished() {
                // onFinished runs on the EDT even when run() never reached its finally block, so
                // the claim is ended here as well; after a normal run, endPending is therefore
                // called twice with the same token.
                manager.endPending(token, failure)
                if (project.isDisposed) return // re-check on the EDT
                // Repaint the notebook listing and the kernel widget.
                RemoteServerFiles.getInstance(project).refreshView()
                KernelStatusBarWidget.refresh(project)
                // Surface the failure recorded on the pending claim, if any.
                token.failure?.let {
                    JupyterNotifier.warn(
                        project, "Notebook not connected to ${entry.name}",
                        "${file.name} was not connected to the server's kernel: $it\nPick a kernel in the kernel selector.",
                    )
                }
            }
        })
    }

    /**
     * The off-EDT connect for one pending claim: obtain a kernel for [path] and bind it through
     * [RemoteKernelManager.bindPending].
     */
    internal fun connectNotebookSession(
        project: Project, fileUrl: String, config: RemoteServerConfig, serverId: String?, path: String,
        notebookBytes: ByteArray?, token: RemoteKernelManager.PendingConnect, stillValid: () -> Boolean,
    ): Report {
        val base = config.normalizedBase
        val obtained = try {
            // Null from obtain means the server answered but no kernel could be started for this
            // path.
            RemoteNotebookKernel.obtain(RemoteJupyterClient(config), path, notebookBytes) ?: return Report(
                "Reached $base, but it could not start a kernel for $path (no kernelspec?).", error = true,
            )
        } catch (e: RemoteHttpException) {
            return Report("$base: ${e.message}", error = true)
        } catch (e: IOException) {
            return Report("Could not reach $base: ${(e.message ?: e.javaClass.simpleName)}.", error = true)
        }
        val manager = RemoteKernelManager.getInstance(project)
        // The result of bindPending decides whether the connection is kept or closed as a refused
        // bind.
        return bindKernel(project, fileUrl, config, serverId, obtained.kernel, obtained.owns) { conn ->
            manager.bindPending(token, conn, stillValid)
        }
    }

    /**
     * If [notebookUrl] is a remote notebook on the server [serverId], its server-side path; else null.
     */
    internal fun remoteNotebookPath(notebookUrl: String?, serverId: String): String? {
        val prefix = "openide-jupyter-remote://"
        if (notebookUrl == null || !notebookUrl.startsWith(prefix)) return null
        // The url minus the scheme prefix is the file-system path. A notebook that belongs to a
        // different server yields null.
        val file = RemoteJupyterFileSystem.getInstance().findFileByPath(notebookUrl.removePrefix(prefix)) as? RemoteJupyterVirtualFile
        return if (file != null && file.serverId == serverId) file.serverPath else null
    }

    /**
     * Bind a notebook to a specific [choice] on a resolved [config]: attach an Existing kernel, or
     * start the chosen New spec.
     */
    fun connectAndBind(
        project: Project, fileUrl: String, config: RemoteServerConfig, serverId: String?,
        choice: RemoteKernelChoice, kernelDir: String? = null,
    ): Report {
        val base = config.normalizedBase
        val (kernel, owns) = when (choice) {
            is RemoteKernelChoice.Existing -> choice.kernel to false // attach; server keeps ownership
            is RemoteKernelChoice.New -> {
                // Start into the notebook's own directory when one is known.
                val started = try {
                    RemoteJupyterClient(config).startKernel(choice.spec.name, kernelDir)
                        ?: return Report("Reached the server but could not start ${choice.spec.displayName}.", error = true)
                } catch (e: RemoteHttpException) {
                    return Report("$base: ${e.message}", error = true)
                } catch (e: IOException) {
                    return Report("Could not reach $base: ${(e.message ?: e.javaClass.simpleName)}.", error = true)
                }
                // A kernel this bind started is owned by the new connection.
                started to true // we started it — this bind owns its lifecycle
            }
        }
        return bindKernel(project, fileUrl, config, serverId, kernel, owns)
    }

    /**
     * Open the channels WebSocket for [kernel] and bind it as a [RemoteKernelConnection]
     * (`ownsKernel = owns`) through [bind], which defaults to `RemoteKernelManager.bind(fileUrl, conn)`.
     * A refused bind closes the connection and returns an empty, non-error [Report].
     */
    private fun bindKernel(
        project: Project, fileUrl: String, config: RemoteServerConfig, serverId: String?,
        kernel: RemoteKernel, owns: Boolean,
        bind: (RemoteKernelConnection) -> Boolean = { conn ->
            RemoteKernelManager.getInstance(project).bind(fileUrl, conn); true
        },
    ): Report {
        val base = config.normalizedBase
        val connection = RemoteKernelConnection(
            config, kernelId = kernel.id, serverId = serverId, ownsKernel = owns,
        )
        // Keep the shared kernel-selector widget in sync as the live state changes for any notebook.
        connection.onStateChanged = { KernelStatusBarWidget.refresh(project) }
        // Gives up after 10 seconds. The connection is closed even on failure. If this bind
        // started the kernel, the message says so.
        if (!connection.connect(timeoutMs = 10_000)) {
            connection.close()
            val prefix = if (owns) "Started ${kernel.name} but could not" else "Could not"
            return Report("$prefix open the channels WebSocket of kernel ${kernel.id.take(8)}.", error = true)
        }
        if (!bind(connection)) {
            // The bind was refused. If the notebook is already bound to this same kernel, hand this
            // connection's kernel ownership over to that binding before closing this one.
            RemoteKernelManager.getInstance(project).get(fileUrl)?.let { remaining ->
                if (remaining.kernelId == kernel.id && remaining.baseUrl == connection.baseUrl) {
                    // The bind was refused but the notebook stays on this same kernel, so
                    // ownership moves to the binding that remains. This connection is closed right
                    // after, and the kernel's lifecycle stays with a live binding.
                    if (connection.ownsKernel) remaining.ownsKernel = true
                    connection.ownsKernel = false
                }
            }
            connection.close()
            // An empty non-error report makes finish refresh the views without showing any dialog.
            return Report("", error = false)
        }
        return Report("Bound this notebook to remote kernel ${kernel.name} (${kernel.id.take(8)}) at $base.\nRun Cell now executes on the remote kernel.", error = false)
    }

    /**
     * A one-shot probe — reachability + kernels, then a test run. Never registers a binding.
     */
    fun buildReport(config: RemoteServerConfig): Report {
        val base = config.normalizedBase
        val client = RemoteJupyterClient(config)
        val specs: List<ru.sydevex.jupyter.kernel.KernelDescriptor>
        val started: RemoteKernel
        try {
            specs = client.listKernelspecs()
            // Checked before first(), which would throw on an empty list.
            if (specs.isEmpty()) return Report("Reached $base, but it reported no kernels — is a Jupyter server running there?", error = true)
            // The probe always starts the first kernelspec the server lists.
            started = client.startKernel(specs.first().name) ?: return Report(
                "Reached the server (kernels: ${specs.joinToString { it.name }}) but could not start a kernel.",
                error = true,
            )
        } catch (e: RemoteHttpException) {
            return Report("$base: ${e.message}", error = true)
        } catch (e: IOException) {
            return Report("Could not reach $base: ${e.message ?: e.javaClass.simpleName}.", error = true)
        }
        val connection = RemoteKernelConnection(config, kernelId = started.id)
        val connected = connection.connect(timeoutMs = 10_000)
        // The test cell runs only over an open WebSocket and waits at most 15 seconds. Null output
        // ends up as "(none)".
        val output = if (connected) connection.executeBlocking("print('connected to remote kernel')", timeoutMs = 15_000) else null
        // Closed whether or not the connect succeeded; the probe keeps no connection.
        connection.close()
        // Each output's text is joined with newlines and trimmed; outputs "connected to remote
        // kernel\n" and "" give "connected to remote kernel".
        val testRun = output?.joinToString("\n") { OutputTextExtractor.extract(it).orEmpty() }?.trim().orEmpty()
        val report = buildString {
            append("Connected to ").append(base).append('\n')
            append("Kernels: ").append(specs.joinToString { it.name }).append('\n')
            append("Started: ").append(started.name).append(" (").append(started.id.take(8)).append(')').append('\n')
            append("WebSocket: ").append(connected).append('\n')
            append("Test run output: ").append(testRun.ifEmpty { "(none)" })
        }
        return Report(report, error = false)
    }

    /**
     * Callers run on background threads, so the dialog is posted to the EDT.
     */
    private fun report(project: Project, message: String, error: Boolean) {
        ApplicationManager.getApplication().invokeLater {
            if (error) Messages.showErrorDialog(project, message, "Remote Jupyter")
            else Messages.showInfoMessage(project, message, "Remote Jupyter")
        }
    }

    /** A finished flow's user-facing result. */
    data class Report(val message: String, val error: Boolean)
}
