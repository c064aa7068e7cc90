package ru.sydevex.license

import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.spy
import org.mockito.Mockito.`when`
import ru.sydevex.license.checker.licensing.LicenseService
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.lc.SubscriptionFileError
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.testing.HostFixture

/** Runs as OpenIDEJE (see the pom's licence-tests execution), which needs a licence for the Jupyter plug-in. */
class LicenceFileRulesTest {
    @BeforeEach
    fun runsAsOpenIdeJe() = assumeTrue(OpenIdeProduct.current == OpenIdeProduct.OPENIDEJE, "runs in the licence-tests execution")

    private val jupyter = PluginId.getId("ru.sydevex.jupyter")

    @Test
    fun `without a valid licence file the Jupyter plug-in has no active licence`() {
        HostFixture(start = false).use {
            val manager = SubscriptionManager.getInstance()
            assertEquals(SubscriptionFileError.FILE_NOT_FOUND, manager.checkSubscriptionInfoFile())
            assertFalse(LicenseService.getInstance().hasActiveLicense(jupyter))
            // Wrong length, a space, a non-ASCII character, and the right shape without a valid signature.
            for (content in listOf("A".repeat(353), "A".repeat(353) + " ", "A".repeat(353) + "é", "A".repeat(354))) {
                Files.writeString(manager.sifFilePath, content)
                assertEquals(SubscriptionFileError.INVALID_FILE, manager.checkSubscriptionInfoFile(), content)
            }
            assertFalse(LicenseService.getInstance().hasActiveLicense(jupyter))
        }
    }

    /** The licence file's signature cannot be made here, so its decoding is stood in for by a mock. */
    private fun decodedAs(manager: SubscriptionManager, covers: Boolean = true, expired: Boolean = false, trial: Boolean = false,
                          banned: Boolean = false, free: Boolean = false) {
        val info = mock(SubscriptionManager.SubscriptionInfo::class.java)
        `when`(info.coversCurrentProduct()).thenReturn(covers)
        `when`(info.isExpired).thenReturn(expired)
        `when`(info.isTrial).thenReturn(trial)
        `when`(info.isBanned).thenReturn(banned)
        `when`(info.isFreeOfflineKey).thenReturn(free)
        doReturn(info).`when`(manager).decodeSubscriptionInfo(anyString())
    }

    @Test
    fun `a decoded licence is checked for product, then expiry, then ban, then the free key`() {
        HostFixture(start = false).use {
            val manager = spy(SubscriptionManager())
            Files.writeString(manager.sifFilePath, "A".repeat(354))
            fun state() = manager.checkSubscriptionInfoFile()
            decodedAs(manager, covers = false, expired = true, banned = true)
            assertEquals(SubscriptionFileError.WRONG_TYPE, state())
            decodedAs(manager, expired = true, trial = true, banned = true)
            assertEquals(SubscriptionFileError.TRIAL_SUBSCRIPTION_EXPIRED, state())
            decodedAs(manager, expired = true, banned = true)
            assertEquals(SubscriptionFileError.SUBSCRIPTION_EXPIRED, state())
            decodedAs(manager, banned = true, free = true)
            assertEquals(SubscriptionFileError.SUBSCRIPTION_BANNED, state())
            decodedAs(manager, free = true)
            assertEquals(SubscriptionFileError.FREE_OFFLINE, state())
            decodedAs(manager)
            assertEquals(SubscriptionFileError.NO_ERROR, state())
        }
    }

    @Test
    fun `only a licence file for this product is stored, and an expired one does not activate`() {
        HostFixture(start = false).use {
            val manager = spy(SubscriptionManager())
            val sif = manager.sifFilePath
            assertEquals(ActivationResult.ACTIVATION_FAILED, manager.activateSif("A".repeat(354)))
            assertEquals(ActivationResult.ACTIVATION_FAILED, manager.activateSif(""))
            decodedAs(manager, covers = false)
            assertEquals(ActivationResult.WRONG_PRODUCT, manager.activateSif("B".repeat(354)))
            assertFalse(Files.exists(sif))
            decodedAs(manager, expired = true)
            assertEquals(ActivationResult.INVALID_SUBSCRIPTION, manager.activateSif("C".repeat(354)))
            assertEquals("C".repeat(354), Files.readString(sif))
        }
    }
}
