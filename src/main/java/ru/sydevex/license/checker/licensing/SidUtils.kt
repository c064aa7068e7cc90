/*
 * Validates, masks and hashes subscription identifiers shaped as a numeric license number, a dash
 * and an alphanumeric secret, and builds license details from the subscription manager's decoded
 * data.
 */
package ru.sydevex.license.checker.licensing

import java.security.MessageDigest
import org.apache.commons.lang3.StringUtils
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.ui.LicenseInfo

object SidUtils {
fun hasValidFormat(sid: String): Boolean {
  return sidRegex.matches(sid)
}

fun hidePass(sid: String): String {
  return sid.split("-").let {
    // Only an exact two-part split is masked, e.g. "123-abc" becomes "123-••••"; "a-b-c" or a
    // value with no dash comes back unchanged.
    if (it.size == 2) {
      "${it.first()}-••••"
    } else {
      sid
    }
  }
}

@JvmStatic
fun licenseNo(sid: String): String = StringUtils.substringBefore(sid, "-")


fun collectLicenseContent(): LicenseInfo? {
  val sidLicenseInfo = SubscriptionManager.getInstance().decodeSubscriptionInfo() ?: return null
  return LicenseInfo.createFromSid(sidLicenseInfo)
}


/**
 * A null identifier yields null; otherwise the salt is fed to the digest before the identifier,
 * and each byte becomes two lowercase hex digits, giving a 64-character string.
 */
fun hashSid(sid: String?): String? = sid?.run {
  val digest = MessageDigest.getInstance("SHA3-256")
  val salt = "SALT_PLACEHOLDER".toByteArray()
  digest.update(salt)
  digest.digest(this.toByteArray())
    .joinToString("") { byte ->
      "%02x".format(byte)
    }
}

fun ownerNameAndCompany(licenseInfo: LicenseInfo): String =
  listOf(licenseInfo.ownerName, licenseInfo.ownerCompany)
    .filter { it.isNotBlank() }
    .joinToString()
}

private val sidRegex = Regex("^\\s*\\d{12,}-[a-zA-Z0-9]{12,}\\s*$")
