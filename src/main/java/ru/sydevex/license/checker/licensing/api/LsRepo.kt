/*
 * Each public call goes through post, which writes the map body as JSON, reads the reply inside
 * the same connect block and returns the parsed object. The two licence-info calls share one
 * reader, which also copies the concurrent-usage header.
 */
package ru.sydevex.license.checker.licensing.api

import com.google.gson.Gson
import com.intellij.util.io.HttpRequests
import ru.sydevex.license.checker.licensing.sm.ConcurrentUsage

/**
 * The licence server's calls, each one blocking JSON POST to [baseUrl]; an unreachable server or
 * an error status is an IOException.
 */
class LsRepo(private val baseUrl: String) {

    fun getLicenseInfo(sid: String, lid: String): LicenseInfoResponse = licenseInfo("license/info", sid, lid)

    fun activateTrialLicense(sid: String?, lid: String): LicenseInfoResponse = licenseInfo("trial/activate", sid, lid)

    fun checkTrialAvailable(lid: String): CheckTrialAvailableResponse =
        post("trial/check", mapOf("lid" to lid)) { it.parseJsonResponse<CheckTrialAvailableResponse>() }

    private fun licenseInfo(path: String, sid: String?, lid: String): LicenseInfoResponse =
        post(path, mapOf("sid" to sid, "lid" to lid)) { request ->
            request.parseJsonResponse<LicenseInfoResponse>().also {
                // A missing or non-numeric header gives 0; it is set after parsing, so the body
                // cannot supply it.
                it.concurrentUsageCount = request.connection.getHeaderField(ConcurrentUsage.HEADER_KEY)?.toIntOrNull() ?: 0
            }
        }

    private fun <T> post(path: String, body: Map<String, String?>, read: (HttpRequests.Request) -> T): T =
        HttpRequests.post("${baseUrl.trimEnd('/')}/$path", "application/json")
            .productNameAsUserAgent()
            .connect { request ->
                request.write(Gson().toJson(body))
                read(request)
            }
}
