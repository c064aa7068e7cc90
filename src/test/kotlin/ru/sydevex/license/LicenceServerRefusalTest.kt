/*
 * Points the licence client at a local LicenseServer through a system property and checks how
 * failures reach the user. A refused key gives ACTIVATION_FAILED, its message is shown and no
 * subscription file is stored; a refused trial never calls onActivated and prints that no trial is
 * available. A port whose socket was closed gives SERVER_NOT_RESPOND. The property is cleared
 * after each test so it does not reach the next one.
 */
package ru.sydevex.license

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.license.checker.licensing.api.LsService
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.su.SubscriptionUtils
import ru.sydevex.license.checker.licensing.ui.tryActivateTrialLicense
import ru.sydevex.standin.LicenseServer
import ru.sydevex.testing.HostFixture

class LicenceServerRefusalTest {
    private val key = "123456789012-ABCDEFGHIJKL"

    @AfterEach
    fun forgetServer() {
        System.clearProperty(LsService.SERVER_URL_PROPERTY)
    }

    @Test
    fun `the licence server refuses a key and a trial, and the user is told`(@TempDir dir: Path) {
        // Port 0 lets the OS choose; the real port is read back from the server's address.
        val server = LicenseServer.start(0)
        System.setProperty(LsService.SERVER_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            HostFixture(start = false).use { fixture ->
                val project = fixture.openProject(dir)
                assertEquals(ActivationResult.ACTIVATION_FAILED, SubscriptionUtils.getInstance().activateOnline(key, project))
                // Messages are shown on the EDT, so pending EDT work is flushed before the output
                // is checked.
                fixture.host.flushEdt()
                assertTrue(fixture.output.contains(ActivationResult.ACTIVATION_FAILED.errorMessage), fixture.output)
                assertFalse(Files.exists(SubscriptionManager.getInstance().sifFilePath))
                var activated = false
                // onActivated would set the flag; it stays false because the server refuses the
                // trial.
                fixture.host.onEdt { tryActivateTrialLicense(project, onActivated = { activated = true }) }
                assertFalse(activated)
                assertTrue(fixture.output.contains("trial is not available"), fixture.output)
            }
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `an unreachable licence server is reported as not responding`(@TempDir dir: Path) {
        // The socket is closed right away, so nothing listens on that port and the connection is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(LsService.SERVER_URL_PROPERTY, "http://127.0.0.1:$closedPort")
        HostFixture(start = false).use { fixture ->
            val project = fixture.openProject(dir)
            assertEquals(ActivationResult.SERVER_NOT_RESPOND, SubscriptionUtils.getInstance().activateOnline(key, project))
        }
    }
}
