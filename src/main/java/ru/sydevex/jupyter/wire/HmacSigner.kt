package ru.sydevex.jupyter.wire

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 signer/verifier for Jupyter wire messages.
 *
 * The signature is hex-encoded lowercase ASCII bytes (not raw HMAC bytes).
 */
class HmacSigner(private val keyBytes: ByteArray) {
    /**
     * The string's UTF-8 bytes are the key as written, so a hex key is used as text and never
     * decoded.
     */
    constructor(keyString: String) : this(keyString.toByteArray(Charsets.UTF_8))

    fun sign(parts: List<ByteArray>): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        // Parts are fed in list order with no separators, so both sides must pass the same order.
        for (p in parts) mac.update(p)
        return mac.doFinal().toHexBytes()
    }

    fun verify(parts: List<ByteArray>, signatureBytes: ByteArray): Boolean {
        val expected = sign(parts)
        if (expected.size != signatureBytes.size) return false
        // Constant-time comparison to avoid timing side-channel of the digest prefix.
        var diff = 0
        for (i in expected.indices) diff = diff or (expected[i].toInt() xor signatureBytes[i].toInt())
        return diff == 0
    }

    private fun ByteArray.toHexBytes(): ByteArray {
        val out = ByteArray(size * 2)
        val hex = "0123456789abcdef".toCharArray()
        for (i in indices) {
            // Masking maps negative bytes to 0..255, so byte -1 gives 0xFF, which becomes 'f','f'.
            val v = this[i].toInt() and 0xFF
            out[i * 2] = hex[v ushr 4].code.toByte()
            out[i * 2 + 1] = hex[v and 0x0F].code.toByte()
        }
        return out
    }
}
