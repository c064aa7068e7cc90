/*
 * URL connection whose connect step does nothing and opens no network link.
 */
package ru.sydevex.io

import java.net.URL
import java.net.URLConnection

class StubUrlConnection(url: URL) : URLConnection(url) {
    override fun connect() {}
}
