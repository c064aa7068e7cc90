/*
 * Wraps the Contents API with one RemoteRest per client. Every call builds its URL through url()
 * and sends one blocking request; where a model comes back, it is read through parse() and
 * modelOf(). Reads accept base64 or text content and return bytes. Writes always send base64, so
 * text files and notebooks travel as exactly the bytes given. No state is kept between calls
 * beyond the HTTP client.
 */
package ru.sydevex.jupyter.remote

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * Blocking client of a Jupyter server's Contents API (`/api/contents/{path}`), paths relative to the
 * server root. Files travel as raw bytes (notebooks too); a non-2xx answer is a [RemoteHttpException]
 * (404: absent).
 */
class JupyterContentsClient(private val config: RemoteServerConfig) {

    /**
     * Proxy use is fixed when the client is built, so a change to config.useIdeProxy needs a new
     * JupyterContentsClient.
     */
    private val rest = RemoteRest(config, RemoteHttpClients.newClient(config.useIdeProxy))

    /** The model of [path] without its content. */
    fun stat(path: String): ContentsModel = modelOf(parse(rest.get("${url(path)}?content=0&hash=1")))

    /** The raw bytes of the file at [path] with its model. */
    fun read(path: String): ContentsData {
        // type=file asks for the file form of the entry, and hash=1 adds the hash that modelOf()
        // reads.
        val o = parse(rest.get("${url(path)}?type=file&hash=1"))
        // A missing or null content field yields an empty string and therefore zero bytes.
        val content = o["content"]?.jsonPrimitive?.contentOrNull ?: ""
        // The MIME decoder accepts base64 broken into lines; any other format is taken as text and
        // encoded as UTF-8.
        val bytes = if (o["format"]?.jsonPrimitive?.contentOrNull == "base64") Base64.getMimeDecoder().decode(content)
        else content.toByteArray(StandardCharsets.UTF_8)
        return ContentsData(modelOf(o), bytes)
    }

    /** Writes [bytes] as the file at [path], creating or replacing it; returns the saved model. */
    fun write(path: String, bytes: ByteArray): ContentsModel = modelOf(parse(rest.put(url(path), buildJsonObject {
        put("type", "file")
        put("format", "base64")
        put("content", Base64.getEncoder().encodeToString(bytes))
    }.toString())))

    fun createDirectory(path: String) {
        // The reply is not read, so no model is returned for the new directory.
        rest.put(url(path), buildJsonObject { put("type", "directory") }.toString())
    }

    /** The entries of the directory at [path]. */
    fun list(path: String): List<ContentsModel> =
        (parse(rest.get("${url(path)}?type=directory"))["content"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let(::modelOf) }

    fun delete(path: String) {
        rest.delete(url(path))
    }

    fun rename(from: String, to: String) {
        // The target path goes in the JSON body, while the source path stays in the URL.
        rest.patch(url(from), buildJsonObject { put("path", to) }.toString())
    }

    /**
     * Each segment is encoded on its own so the slashes between segments survive. URLEncoder
     * writes a space as + and a literal + as %2B, so the replace touches only spaces: `/a b/c+d/`
     * becomes `a%20b/c%2Bd`.
     */
    private fun url(path: String): String = "${config.normalizedBase}/api/contents/" +
        path.trim('/').split('/').joinToString("/") { URLEncoder.encode(it, StandardCharsets.UTF_8).replace("+", "%20") }

    /**
     * A reply that is not a JSON object makes jsonObject throw IllegalArgumentException.
     */
    private fun parse(json: String): JsonObject = JSON.parseToJsonElement(json).jsonObject

    /**
     * Absent fields get defaults: empty name and path, FILE for any unknown type, null size, dates
     * and hash, and writable true.
     */
    private fun modelOf(o: JsonObject): ContentsModel {
        fun text(key: String) = o[key]?.jsonPrimitive?.contentOrNull
        return ContentsModel(
            name = text("name") ?: "",
            path = text("path") ?: "",
            type = when (text("type")) {
                "directory" -> ContentsType.DIRECTORY
                "notebook" -> ContentsType.NOTEBOOK
                else -> ContentsType.FILE
            },
            lastModified = text("last_modified"),
            size = o["size"]?.jsonPrimitive?.longOrNull,
            writable = o["writable"]?.jsonPrimitive?.booleanOrNull ?: true,
            mimetype = text("mimetype"),
            hash = text("hash"),
        )
    }

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Whether [bytes] decode as UTF-8 and hold no NUL byte, i.e. look like text rather than binary. */
        fun looksLikeUtf8Text(bytes: ByteArray): Boolean =
            0.toByte() !in bytes && runCatching { StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)) }.isSuccess
    }
}
