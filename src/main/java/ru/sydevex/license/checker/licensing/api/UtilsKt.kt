/*
 * Extension helpers read an HTTP request's response body as UTF-8 and return it either as whole
 * text or as an object decoded by Gson.
 */
package ru.sydevex.license.checker.licensing.api

import com.google.gson.Gson
import com.intellij.util.io.HttpRequests
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

fun HttpRequests.Request.parseTextResponse(): String {
    return this.inputStream.use {
        InputStreamReader(it, StandardCharsets.UTF_8).readText()
    }
}

/**
 * The reified T lets callers name the target class, and use closes the stream even when Gson
 * throws.
 */
inline fun <reified T> HttpRequests.Request.parseJsonResponse(gson: Gson = Gson()): T {
    return this.inputStream.use {
        gson.fromJson(InputStreamReader(it, StandardCharsets.UTF_8), T::class.java)
    }
}
