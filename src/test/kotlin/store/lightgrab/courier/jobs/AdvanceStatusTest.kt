/*
 * Checks that starting and confirming a delivery through the UI writes each new status to Office's
 * orders row, and that a failed offline attempt leaves that row unchanged. The test opens the
 * seeded cash order by deep link and tries to start it offline, then online. It then walks the
 * confirm dialog, whose Confirm button waits for both checks.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 12: start a delivery, then confirm it delivered. */
class AdvanceStatusTest : AppTest() {
    /**
     * Reads the status straight from Office. single throws unless exactly one row has the cash
     * order's id, so each assertion checks the backend, not the screen.
     */
    private fun status() = Office.rows("orders")
        .single { it["id"]!!.jsonPrimitive.content == Seed.CASH_ORDER }["status"]!!.jsonPrimitive.content

    @Test
    fun startsAndConfirmsAnUnpaidCashDelivery() {
        signInToHome()
        open("lightgrabcourier://delivery/${Seed.CASH_ORDER}")
        setOnline(false)
        click("Start delivery")
        waitFor("You're offline. The status was NOT saved — try again when you're connected.")
        // The offline attempt must not reach Office, so the row still holds its seeded status.
        assertEquals("courier_assigned", status())
        setOnline(true)
        click("Start delivery")
        waitFor("Saved: Out for delivery")
        assertEquals("out_for_delivery", status())
        click("Confirm delivery")
        val confirm = compose.onNode(hasText("Confirm") and hasClickAction())
        // Confirm stays disabled with neither box ticked, and still with only the hand-over box
        // ticked. It enables only after the cash box is ticked as well.
        confirm.assertIsNotEnabled()
        click("Handed over to the customer")
        confirm.assertIsNotEnabled()
        click("Cash collected (₦18,500)")
        confirm.performClick()
        waitFor("Saved: Delivered")
        waitFor("Cash collected") // the timeline note
        assertEquals("delivered", status())
    }
}
