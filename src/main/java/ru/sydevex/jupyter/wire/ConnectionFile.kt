/*
 * Holds a Jupyter kernel's connection settings and moves them between Kotlin and the JSON
 * connection-file format. Typically allocate picks five ports and a random key, writeTempFile
 * serialises the result for the kernel to read, and the address helpers give the matching socket
 * endpoints. fromJson rebuilds an instance from existing JSON. The JSON keys in toJson and
 * fromJson must stay in step.
 */
package ru.sydevex.jupyter.wire

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * `connection_file.json` for a Jupyter kernel. It contains the IP, transport, five TCP ports,
 * an HMAC signature scheme, and the signing key.
 */
data class ConnectionFile(
    val ip: String = "127.0.0.1",
    val transport: String = "tcp",
    val shellPort: Int,
    val iopubPort: Int,
    val stdinPort: Int,
    val controlPort: Int,
    val hbPort: Int,
    val signatureScheme: String = "hmac-sha256",
    val key: String,
) {
    /**
     * Keys use the snake_case names of the connection-file format, and ports are written as JSON
     * numbers rather than strings.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("ip", JsonPrimitive(ip))
        put("transport", JsonPrimitive(transport))
        put("shell_port", JsonPrimitive(shellPort))
        put("iopub_port", JsonPrimitive(iopubPort))
        put("stdin_port", JsonPrimitive(stdinPort))
        put("control_port", JsonPrimitive(controlPort))
        put("hb_port", JsonPrimitive(hbPort))
        put("signature_scheme", JsonPrimitive(signatureScheme))
        put("key", JsonPrimitive(key))
    }

    fun writeTempFile(prefix: String = "kernel-", suffix: String = ".json"): File {
        val tmp = Files.createTempFile(prefix, suffix).toFile()
        tmp.writeText(toJson().toString(), Charsets.UTF_8)
        // The file is removed only when the JVM exits normally, so the kernel can read it for the
        // life of this process.
        tmp.deleteOnExit()
        return tmp
    }

    fun shellAddress(): String = "$transport://$ip:$shellPort"
    fun iopubAddress(): String = "$transport://$ip:$iopubPort"
    fun stdinAddress(): String = "$transport://$ip:$stdinPort"
    fun controlAddress(): String = "$transport://$ip:$controlPort"
    fun hbAddress(): String = "$transport://$ip:$hbPort"

    companion object {
        fun fromJson(json: String): ConnectionFile {
            // Throws if the text is not a JSON object. A missing ip, transport or signature_scheme
            // falls back to the constructor default, but a missing port or key makes getValue
            // throw, and a non-integer port fails at .int.
            val obj = Json.parseToJsonElement(json).jsonObject
            return ConnectionFile(
                ip = obj["ip"]?.jsonPrimitive?.content ?: "127.0.0.1",
                transport = obj["transport"]?.jsonPrimitive?.content ?: "tcp",
                shellPort = obj.getValue("shell_port").jsonPrimitive.int,
                iopubPort = obj.getValue("iopub_port").jsonPrimitive.int,
                stdinPort = obj.getValue("stdin_port").jsonPrimitive.int,
                controlPort = obj.getValue("control_port").jsonPrimitive.int,
                hbPort = obj.getValue("hb_port").jsonPrimitive.int,
                signatureScheme = obj["signature_scheme"]?.jsonPrimitive?.content ?: "hmac-sha256",
                key = obj.getValue("key").jsonPrimitive.content,
            )
        }

        /**
         * Allocate a fresh connection file with five free TCP ports. Each probe socket is
         * closed before the kernel binds the port, so there is a small gap in between.
         */
        fun allocate(ip: String = "127.0.0.1"): ConnectionFile {
            val shell = freePort()
            val iopub = freePort()
            val stdin = freePort()
            val control = freePort()
            val hb = freePort()
            return ConnectionFile(
                ip = ip,
                shellPort = shell, iopubPort = iopub, stdinPort = stdin, controlPort = control, hbPort = hb,
                key = randomHexKey(),
            )
        }

        /**
         * Port 0 lets the OS pick any free port, and use closes the probe socket before the number
         * is returned.
         */
        internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

        internal fun randomHexKey(bytes: Int = 32): String {
            val buf = ByteArray(bytes)
            SecureRandom().nextBytes(buf)
            // Each byte becomes two lowercase hex digits, so the default 32 bytes give a
            // 64-character key.
            return buf.joinToString("") { "%02x".format(it) }
        }
    }
}
