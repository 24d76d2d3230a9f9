/*
 * Checks Home's courier header, current delivery and stat counts. It follows each quick link: two
 * open the Deliveries tab on a chosen category, and Help & support starts a dial intent caught by
 * Robolectric.
 */
package store.lightgrab.courier.jobs

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppTest

/** Job 7: the courier's Home. */
class HomeTest : AppTest() {
    @Test
    fun showsCourierStatsCurrentDeliveryAndQuickLinks() {
        signInToHome()
        waitFor("Ada Okafor")
        waitFor("ID 11111111")
        waitFor("#LG-1003") // out for delivery, so it is the current one
        // Each label must share a parent with its count from the seed.
        listOf("Completed today" to "1", "In progress" to "1", "Waiting" to "2").forEach { (stat, n) ->
            compose.onNode(hasText(stat) and hasAnySibling(hasText(n))).assertExists()
        }
        click("Today's orders")
        waitFor("#LG-1003")
        // Today's orders opens Deliveries with the Active category selected.
        compose.onNode(hasText("Active (1)") and isSelected()).assertExists()
        click("Home")
        click("Delivery history")
        waitFor("#LG-1004")
        compose.onNode(hasText("Completed (1)") and isSelected()).assertExists()
        click("Home")
        click("Help & support")
        // Robolectric records the started activity instead of opening a dialer, so its action and
        // number can be read back.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+2342015550100", dial.dataString)
    }
}
