/*
 * Checks that the Jupyter plug-in is not licensed until a valid subscription file exists, in a
 * host that does not fire application start. Both tests are skipped unless the current product is
 * OpenIDEJE. One writes malformed contents to the file path and expects INVALID_FILE for each; the
 * other offers strings that do not decode to activateSif and expects a failure with no file
 * written.
 */
package ru.sydevex.license

import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.sydevex.license.checker.licensing.LicenseService
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.lc.SubscriptionFileError
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.testing.HostFixture

/** Runs as OpenIDEJE (see the pom's licence-tests execution), which needs a licence for the Jupyter plug-in. */
class LicenceFileRulesTest {
    /**
     * assumeTrue skips the test, rather than failing it, when run as any other product.
     */
    @BeforeEach
    fun runsAsOpenIdeJe() = assumeTrue(OpenIdeProduct.current == OpenIdeProduct.OPENIDEJE, "runs in the licence-tests execution")

    private val jupyter = PluginId.getId("ru.sydevex.jupyter")

    @Test
    fun `without a valid licence file the Jupyter plug-in has no active licence`() {
        // start=false keeps the startup licence gate from running, and the fresh config folder
        // means no file exists yet.
        HostFixture(start = false).use {
            val manager = SubscriptionManager.getInstance()
            // The answer is FILE_NOT_FOUND because nothing has been written to the new config
            // folder.
            assertEquals(SubscriptionFileError.FILE_NOT_FOUND, manager.checkSubscriptionInfoFile())
            assertFalse(LicenseService.getInstance().hasActiveLicense(jupyter))
            // Wrong length, a space, a non-ASCII character, and the right shape without a valid signature.
            for (content in listOf("A".repeat(353), "A".repeat(353) + " ", "A".repeat(353) + "é", "A".repeat(354))) {
                // Every case overwrites the same file at the manager's path.
                Files.writeString(manager.sifFilePath, content)
                assertEquals(SubscriptionFileError.INVALID_FILE, manager.checkSubscriptionInfoFile(), content)
            }
            // Even after these writes the plug-in still has no licence.
            assertFalse(LicenseService.getInstance().hasActiveLicense(jupyter))
        }
    }

    @Test
    fun `a licence file that does not decode is refused and not stored`() {
        HostFixture(start = false).use {
            val manager = SubscriptionManager.getInstance()
            // The empty string also fails, and neither call stores a file.
            assertEquals(ActivationResult.ACTIVATION_FAILED, manager.activateSif("A".repeat(354)))
            assertEquals(ActivationResult.ACTIVATION_FAILED, manager.activateSif(""))
            assertFalse(Files.exists(manager.sifFilePath))
        }
    }
}
