/*
 * Checks the Earnings tab's tiles and payment history against seeded and inserted rows. It also
 * checks that a failed load offers a retry, and that a missing courier_earnings table reads as not
 * set up.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import java.time.Duration
import java.time.Instant
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 17: the Earnings tab. */
class EarningsTest : AppTest() {
    /**
     * Finds a value whose sibling is its label, so equal numbers on different tiles are told
     * apart.
     */
    private fun tile(label: String, value: String) =
        compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()

    @Test
    fun showsTilesSumsAndPaymentHistory() {
        // An order delivered 10 days ago counts toward Completed deliveries (2) but not Last 7
        // days (1).
        val old = Instant.now().minus(Duration.ofDays(10))
        Office.insert("orders", """{"order_number":"LG-0990","courier_id":"${Seed.COURIER}","status":"completed","full_address":"1 Broad Street, Lagos","delivered_at":"$old"}""")
        signInToHome()
        click("Earnings")
        waitFor("Payment history")
        tile("Completed deliveries", "2")
        tile("Last 7 days", "1")
        tile("Paid", "₦4,350")
        tile("Pending", "₦3,500")
        waitFor("ERN-LG-1004")
        waitFor("ERN-BONUS-WEEK")
        waitFor("₦2,000")
    }

    @Test
    fun aFailedLoadRetriesAndAMissingTableIsNotSetUp() {
        // A non-numeric amount makes the load fail and show Try again. The retry then finds the
        // table gone.
        Office.update("courier_earnings", "66666666-6666-4666-8666-000000000001", """{"amount":"x"}""")
        signInToHome()
        click("Earnings")
        waitFor("Try again")
        Office.call("DELETE", "/admin/tables/courier_earnings")
        click("Try again")
        waitFor("Courier pay isn't recorded yet")
    }
}
