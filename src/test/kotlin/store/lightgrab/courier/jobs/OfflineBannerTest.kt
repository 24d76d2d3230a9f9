/*
 * Checks that the offline banner appears when the connection drops and clears once it returns.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasText
import org.junit.Test
import store.lightgrab.courier.AppTest

/** Job 23: the offline banner follows the device's connection. */
class OfflineBannerTest : AppTest() {
    @Test
    fun bannerShowsWhileOffline() {
        val banner = "You're offline. Changes can't be saved until you're back online."
        signInToHome()
        setOnline(false)
        waitFor(banner)
        setOnline(true)
        // Allows up to 5 s for the banner to go after reconnecting.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(banner)).fetchSemanticsNodes().isEmpty() }
    }
}
