/*
 * Derives machine identifiers for licensing from an OS-specific source: the Windows registry
 * MachineGuid, the macOS platform UUID, or the first non-empty Linux machine-id file. Any
 * exception or unsupported OS makes getMachineId return null. In that case lidValue stays null,
 * while getAnonymizedMachineId falls back to a random UUID and hashes it together with the user
 * name using MD5.
 */
package ru.sydevex.license.checker.licensing.um

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.system.OS
import com.sun.jna.platform.mac.IOKitUtil
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.IOException
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import org.apache.commons.codec.digest.DigestUtils

object MachineIdProvider {
  private val linuxMachineIdPaths = listOf(
    "/etc/machine-id",
    "/var/lib/dbus/machine-id",
    "/sys/devices/virtual/dmi/id/product_uuid",
  )

  /**
   * Null when the local host cannot be resolved.
   */
  val hostName = runCatching {
    InetAddress.getLocalHost()?.hostName
  }.getOrNull()

  val user: String? = System.getProperty("user.name")

  @JvmStatic
  val lidValue by lazy {
    getMachineId()?.let(DigestUtils::md5Hex)
  }

  /**
   * Anonymized machine id.
   * Stable and unique for the user on one machine but you cannot extract any device information from the value itself.
   */
  fun getAnonymizedMachineId(): String {
    val machineId = getMachineId() ?: run {
      logWarn("Getting machine id was failed")
      // With this fallback, the result differs on every call when no machine id is available.
      UUID.randomUUID().toString()
    }
    // A null user is rendered as the text null inside the hashed string.
    val anonymized = "${user}-${machineId}"
    return DigestUtils.md5Hex(anonymized)
  }

  private fun logWarn(message: String) {
    logger<MachineIdProvider>().warn(message)
  }

  /**
   * runCatching turns any exception from the platform lookups, such as a missing registry value,
   * into null.
   */
  private fun getMachineId() = runCatching {
    when (OS.CURRENT) {
      OS.Windows -> getWindowsMachineId()
      OS.macOS -> getMacOsMachineId()
      OS.Linux -> getLinuxMachineId()
      else -> null
    }
  }.getOrNull()

  private fun getWindowsMachineId(): String {
    return Advapi32Util.registryGetStringValue(
      WinReg.HKEY_LOCAL_MACHINE,
      "SOFTWARE\\Microsoft\\Cryptography",
      "MachineGuid"
    )
  }

  private fun getLinuxMachineId(): String? {
    linuxMachineIdPaths.forEach { path ->
      try {
        val id = Files.readString(Paths.get(path))
        // Empty files are skipped like unreadable ones, so the next path is tried.
        if (!id.isNullOrEmpty()) {
          return id.trim()
        }
      } catch (e: IOException) {
        // try the next path
      }
    }
    return null
  }

  private fun getMacOsMachineId(): String? {
    val expert = IOKitUtil.getMatchingService("IOPlatformExpertDevice") ?: return null
    val result = expert.getStringProperty("IOPlatformUUID")
    // Releases the IOKit object once the property has been read.
    expert.release()
    return result
  }
}
