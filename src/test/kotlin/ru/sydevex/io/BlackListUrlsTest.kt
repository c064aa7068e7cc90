/*
 * Tests BlackListUrls against a HostFixture: listed hosts are refused and post a warning whose
 * single action stores the URL, after which the URL passes. The tests read posted notifications
 * from NotificationPrinter.shown and press the action through allow(). One test closes and reopens
 * the fixture on the same config folder to check that the stored list is written to disk and read
 * back.
 */
package ru.sydevex.io

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationPrinter
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.sydevex.testing.HostFixture
import java.nio.file.Files

class BlackListUrlsTest {
    private lateinit var fixture: HostFixture

    @BeforeEach
    fun start() {
        fixture = HostFixture()
    }

    @AfterEach
    fun stop() = fixture.close()

    private fun lastNotification(): Notification = NotificationPrinter.shown.last()

    private fun allow(notification: Notification) {
        val action = notification.actions.single() as NotificationAction
        // The context answers only the notification key, which is what a click on the balloon's
        // action supplies.
        val context = DataContext { id -> if (id == NotificationAction.NOTIFICATION.name) notification else null }
        action.actionPerformed(AnActionEvent.createFromAnAction(action, null, "Notification", context))
    }

    @Test
    fun `file URLs and unlisted hosts pass`() {
        // Taking the size before the calls proves that URLs which pass post no warning.
        val before = NotificationPrinter.shown.size
        // The listed host name inside a file path, or in another host's path, does not count.
        assertTrue(BlackListUrls.isAvailableUrl("file:///tmp/plugins.jetbrains.com/a.zip"))
        assertTrue(BlackListUrls.isAvailableUrl("https://example.org/plugins.jetbrains.com"))
        assertEquals(before, NotificationPrinter.shown.size)
    }

    @Test
    fun `a listed host is refused with a warning until allowed`() {
        val url = "https://plugins.jetbrains.com/files/some-plugin.zip"
        assertFalse(BlackListUrls.isAvailableUrl(url))
        val warning = lastNotification()
        assertEquals(NotificationType.WARNING, warning.type)
        assertEquals(url, warning.content)
        assertEquals("Allow access", warning.actions.single().templatePresentation.text)

        allow(warning)
        assertTrue(warning.isExpired)
        assertTrue(BlackListUrls.isAvailableUrl(url))
        // The stored URL also admits the same URL with a query appended.
        assertTrue(BlackListUrls.isAvailableUrl("$url?version=2"))
    }

    @Test
    fun `a stored https URL does not cover http`() {
        val https = "https://download.jetbrains.com/python/file.tar.gz"
        assertFalse(BlackListUrls.isAvailableUrl(https))
        allow(lastNotification())
        // The scheme is part of the stored URL, so allowing https leaves http refused.
        assertFalse(BlackListUrls.isAvailableUrl("http://download.jetbrains.com/python/file.tar.gz"))
    }

    @Test
    fun `an allowed URL is kept in openIdeUrlStorage xml across restarts`() {
        val url = "https://www.jetbrains.com/help/"
        assertFalse(BlackListUrls.isAvailableUrl(url))
        allow(lastNotification())
        fixture.close()
        assertTrue(Files.readString(fixture.configDir.resolve("options/openIdeUrlStorage.xml")).contains(url))

        fixture = HostFixture(configDir = fixture.configDir)
        assertTrue(BlackListUrls.isAvailableUrl(url))
    }
}
