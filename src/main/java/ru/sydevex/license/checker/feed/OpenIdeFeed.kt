package ru.sydevex.license.checker.feed

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.HttpRequests

import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit

import org.tukaani.xz.XZInputStream

/**
 * Downloads, caches and reads the OpenIDE product feed — an xz-compressed JSON document at
 * [feedUrl].
 *
 * The compressed feed is cached on disk in the IDE config directory and reused for
 * [CACHE_TTL_MS] (one day); when the download fails, an existing cached copy is used instead.
 */
object OpenIdeFeed {

  private val LOG = Logger.getInstance(OpenIdeFeed::class.java)

  /** JVM property that redirects loading from the [FEED_URL_DEFAULT] feed URL to an arbitrary one. */
  const val FEED_URL_PROPERTY = "openide.feed.url"

  /** The default feed location, used when [FEED_URL_PROPERTY] is not set. */
  const val FEED_URL_DEFAULT = "https://feed-host.example/feed/v1/downloads.json.xz"

  /** The feed location in effect: the [FEED_URL_PROPERTY] property, or [FEED_URL_DEFAULT]. */
  val feedUrl: String
    get() = System.getProperty(FEED_URL_PROPERTY, FEED_URL_DEFAULT)

  /** How long a cached feed is reused before it is fetched again. */
  private val CACHE_TTL_MS: Long = TimeUnit.DAYS.toMillis(1)

  /** The cache file inside the IDE config directory. */
  private val cacheFile: File
    get() = File(PathManager.getConfigPath(), "openide-feed.json.xz")

  /** Reads the whole [rootName] section of the feed as arbitrary JSON nodes. */
  @RequiresBackgroundThread
  fun readSection(rootName: String): List<JsonNode> {
    // A missing section, or one that is not an array, is an error rather than an empty list.
    val section = downloadFeed()[rootName] as? ArrayNode
      ?: error("`$rootName` array is missing in the feed loaded from $feedUrl")
    return section.toList()
  }

  /** Reads [rootName] section of the feed, returning only its objects. */
  @RequiresBackgroundThread
  fun readObjects(rootName: String): List<ObjectNode> =
    readSection(rootName).filterIsInstance<ObjectNode>()

  /**
   * Reads the first non-blank [key] value from [rootName] section of the feed,
   * or `null` if the feed has no such record.
   */
  @RequiresBackgroundThread
  fun readValueOrNull(rootName: String, key: String): String? =
    readObjects(rootName).firstNotNullOfOrNull { it[key]?.asText()?.ifBlank { null } }

  /**
   * Reads the first non-blank [key] value from [rootName] section of the feed.
   *
   * @throws IllegalStateException if the feed has no such record
   */
  @RequiresBackgroundThread
  fun readValue(rootName: String, key: String): String =
    readValueOrNull(rootName, key)
      ?: error("`$key` is missing in the `$rootName` section of the feed loaded from $feedUrl")

  /**
   * Every read method parses the feed again; within the TTL the bytes come from disk, not the
   * network.
   */
  @RequiresBackgroundThread
  fun downloadFeed(): ObjectNode {
    // These bytes may be a cached copy older than the TTL when the download failed.
    val compressed = download()

    // Unpack the xz stream, then parse the JSON; both failures are reported with the feed URL.
    val jsonBytes = runCatching {
      ByteArrayInputStream(compressed).use { input -> XZInputStream(input).use { it.readBytes() } }
    }.getOrElse { e ->
      throw RuntimeException("Failed to unpack the OpenIDE feed from $feedUrl. ${e.message}", e)
    }
    return runCatching {
      // Valid JSON whose top level is not an object, such as an array, is rejected here too.
      ObjectMapper().readTree(jsonBytes) as? ObjectNode
        ?: error("Unexpected JSON data in the feed")
    }.getOrElse { e ->
      throw RuntimeException("Failed to parse the OpenIDE feed downloaded from $feedUrl. ${e.message}", e)
    }
  }

  /**
   * The cached compressed feed, if it exists and is no older than [CACHE_TTL_MS].
   * A missing or unreadable cached file simply means "not cached".
   */
  private fun loadCachedFeed(cacheFile: File): ByteArray? =
    if (cacheFile.exists()) {
      runCatching {
        // Example: a file written 25 hours ago exceeds the 24-hour TTL and is fetched again. A
        // modification time in the future gives a negative age and counts as fresh.
        if (System.currentTimeMillis() - cacheFile.lastModified() <= CACHE_TTL_MS) cacheFile.readBytes() else null
      }.getOrNull()
    } else {
      null
    }

  /** Downloads the compressed feed from the [feedUrl] feed, with an indicator and a disk cache. */
  private fun download(): ByteArray {
    // The getter builds a new File each time, so it is resolved once and shared by the read, write
    // and fallback paths.
    val cacheFile = cacheFile

    // Reuse the cached copy while it is fresh enough — saves a network round-trip.
    loadCachedFeed(cacheFile)?.let { return it }

    return runCatching {
      // The indicator is null when no progress is running; the download then runs without progress
      // reporting.
      HttpRequests.request(feedUrl)
        .productNameAsUserAgent()
        .readBytes(ProgressManager.getInstance().progressIndicator)
    }.onSuccess { compressed ->
      // Keep the compressed copy for the TTL window; a failed write is harmless.
      runCatching { FileUtil.writeToFile(cacheFile, compressed) }
        .onFailure { LOG.warn("Failed to write the OpenIDE feed cache to $cacheFile", it) }
    }.onFailure { LOG.warn("Failed to download the OpenIDE feed from $feedUrl", it) }
      .getOrElse { downloadError ->
        // When offline, fall back to the cached copy regardless of its age.
        if (cacheFile.exists()) {
          // The return inside onSuccess leaves download() itself and skips the throw below.
          runCatching { cacheFile.readBytes() }
            .onFailure { LOG.warn("Failed to read the cached OpenIDE feed from $cacheFile", it) }
            .onSuccess { return it }
        }
        // Reached when there is no cache file or it cannot be read; the download error is kept as
        // the cause.
        throw RuntimeException("Failed to download the OpenIDE feed from $feedUrl. ${downloadError.message}", downloadError)
      }
  }

}
