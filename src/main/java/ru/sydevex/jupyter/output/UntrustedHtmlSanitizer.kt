package ru.sydevex.jupyter.output

import org.jsoup.Jsoup
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

/**
 * Sanitizes untrusted HTML output.
 *
 * Implementation: Jsoup `Safelist.relaxed()` plus a `class` attribute on all
 * tags. Image sources are limited to `data:` URLs (remote `http`, `https` and
 * `ftp` sources are dropped), and `href` is removed from `<a>` entirely.
 */
object UntrustedHtmlSanitizer {

    private val SAFELIST: Safelist = Safelist.relaxed()
        // Keep `class` on every element.
        .addAttributes(":all", "class")
        .removeProtocols("img", "src", "http", "https", "ftp")
        .addProtocols("img", "src", "data")
        // Remove href from <a> entirely.
        .removeAttributes("a", "href")

    /**
     * Returns a sanitized HTML fragment.
     */
    fun sanitize(html: String): String {
        val doc = Jsoup.parseBodyFragment(html)
        val cleaner = Cleaner(SAFELIST)
        val clean = cleaner.clean(doc)
        // Without this, Jsoup re-indents the output and adds newlines, altering
        // whitespace-sensitive content such as pre text.
        clean.outputSettings().prettyPrint(false)
        // Returns only the body's inner HTML, without the html and head wrapper that
        // parseBodyFragment adds.
        return clean.body().html()
    }
}
