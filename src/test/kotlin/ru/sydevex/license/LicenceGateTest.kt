/*
 * Runs the host outside unit-test mode as OpenIDEJE with no licence file and checks the two ways
 * the licence prompt appears: the startup gate, and the subscription action in a host whose start
 * was not fired. Both end with the IDE closing, seen as exit code 0 recorded by the fixture's exit
 * handler.
 */
package ru.sydevex.license

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.testing.HostFixture

/** Runs as OpenIDEJE without a licence file (see the pom's licence-tests execution). */
class LicenceGateTest {
    @BeforeEach
    fun runsAsOpenIdeJe() = assumeTrue(OpenIdeProduct.current == OpenIdeProduct.OPENIDEJE, "runs in the licence-tests execution")

    @Test
    fun `without a licence the startup gate offers a trial or a key, then closes the IDE`() {
        HostFixture(unitTestMode = false).use { fixture ->
            assertTrue(fixture.output.contains("[Start Free Trial / Enter License Key / Close IDE]"), fixture.output)
            assertEquals(listOf(0), fixture.exitCodes)
        }
    }

    @Test
    fun `without a licence the subscription action asks for one, and cancelling closes the IDE`(@TempDir dir: Path) {
        // With start=false the gate never fires, so the dialog and the single exit come from the
        // action alone.
        HostFixture(unitTestMode = false, start = false).use { fixture ->
            fixture.openProject(dir)
            val out = fixture.run("action ru.sydevex.license.ShowSubscriptionInfo")
            assertTrue(out.contains("[dialog] Activate OpenIDEJE: License key:"), out)
            assertEquals(listOf(0), fixture.exitCodes)
        }
    }
}
