/*
 * Each method makes one blocking REST call through RemoteRest and hands the JSON reply to
 * JupyterRestParser. The listing and start calls let failures through. kernelExists, the state
 * probes and the control calls turn failures into null or false, so callers that poll need no try
 * blocks. No state is kept between calls.
 */
package ru.sydevex.jupyter.remote

import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import ru.sydevex.jupyter.kernel.KernelDescriptor
import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * Blocking client of a Jupyter server's kernel REST API (`/api/kernelspecs`, `/api/kernels`,
 * `/api/sessions`). Listing and starting throw [RemoteHttpException] or [IOException]; the state probes
 * answer null and the control calls false when the server can't be asked.
 */
class RemoteJupyterClient(private val config: RemoteServerConfig) {

    private val rest = RemoteRest(config, RemoteHttpClients.newClient(config.useIdeProxy))

    fun listKernelspecs(): List<KernelDescriptor> = JupyterRestParser.parseKernelspecs(rest.get(config.kernelspecsUrl()))

    /**
     * One GET feeds both parsers, so the default name and the spec list always come from the same
     * reply.
     */
    fun listKernelspecsWithDefault(): RemoteKernelspecs {
        val json = rest.get(config.kernelspecsUrl())
        return RemoteKernelspecs(JupyterRestParser.parseDefaultKernelspecName(json), JupyterRestParser.parseKernelspecs(json))
    }

    fun listKernels(): List<RemoteKernel> = JupyterRestParser.parseKernels(rest.get(config.kernelsUrl()))

    fun listSessions(): List<RemoteSession> = JupyterRestParser.parseSessions(rest.get(config.sessionsUrl()))

    /** Starts (or joins) the notebook session at [path]; its kernel runs in the notebook's folder. */
    fun createNotebookSession(path: String, kernelName: String): RemoteSession? {
        val body = buildJsonObject {
            put("path", path)
            put("type", "notebook")
            putJsonObject("kernel") { put("name", kernelName) }
        }
        return JupyterRestParser.parseSession(rest.post(config.sessionsUrl(), body.toString()))
    }

    /** Starts a kernel from [specName], in the server folder [path] when given. */
    fun startKernel(specName: String, path: String? = null): RemoteKernel? {
        val body = buildJsonObject {
            put("name", specName)
            // The path key is left out entirely when null, rather than sent as a JSON null.
            path?.let { put("path", it) }
        }
        // The reply is one kernel model; the list parser reads it as a list of one.
        return JupyterRestParser.parseKernels("[${rest.post(config.kernelsUrl(), body.toString())}]").firstOrNull()
    }

    /** True when the server lists the kernel, false on 404, null when the server can't tell. */
    fun kernelExists(id: String): Boolean? = try {
        rest.get(kernelUrl(id))
        true
    } catch (e: RemoteHttpException) {
        // Any other status, such as 401, gives null, so a refused token is not reported as a
        // missing kernel.
        if (e.status == 404) false else null
    } catch (e: IOException) {
        null
    }

    /**
     * runCatching turns every failure into null, including a reply the parser rejects.
     */
    fun kernelExecutionState(id: String): String? =
        runCatching { JupyterRestParser.parseExecutionState(rest.get(kernelUrl(id))) }.getOrNull()

    fun kernelConnections(id: String): Int? =
        runCatching { JupyterRestParser.parseConnections(rest.get(kernelUrl(id))) }.getOrNull()

    fun interruptKernel(id: String): Boolean = control { rest.post("${kernelUrl(id)}/interrupt", "{}") }

    fun restartKernel(id: String): Boolean = control { rest.post("${kernelUrl(id)}/restart", "{}") }

    /**
     * Unlike the control calls, a failed delete is thrown to the caller.
     */
    fun deleteKernel(id: String) {
        rest.delete(kernelUrl(id))
    }

    private fun kernelUrl(id: String) = "${config.kernelsUrl()}/$id"

    /**
     * Only IOException maps to false. RemoteHttpException is one, so a non-2xx answer gives false
     * too, while any other exception propagates.
     */
    private fun control(call: () -> Unit): Boolean = try {
        call()
        true
    } catch (e: IOException) {
        false
    }
}
