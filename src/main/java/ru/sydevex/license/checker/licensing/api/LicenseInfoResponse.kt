/*
 * Filled in two steps: the JSON body sets content, then the caller sets concurrentUsageCount,
 * which otherwise stays 0.
 */
package ru.sydevex.license.checker.licensing.api

/**
 * The licence server's answer for a key: [content] is the licence file text, null when the server
 * issues none; [concurrentUsageCount] comes from the response header.
 */
class LicenseInfoResponse {
    var content: String? = null
    var concurrentUsageCount: Int = 0
}
