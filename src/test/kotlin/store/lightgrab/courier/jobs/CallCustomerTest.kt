/*
 * Tests outgoing calls from a delivery's detail against the 45-second ring limit, using the test
 * clock and Office's admin room endpoints to act as the customer. One test checks that a second
 * call ignores the first call's timer. Another checks that a refused call shows its reason for six
 * seconds and then returns to the detail.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 20: call the customer from a delivery's detail. */
class CallCustomerTest : AppTest() {
    /**
     * Opens the paid order's detail by deep link and waits until it can place a call.
     */
    private fun openDetail() {
        signInToHome()
        open("lightgrabcourier://delivery/${Seed.PAID_ORDER}")
        waitFor("Call customer")
    }

    /** Presses the call screen's round button labelled [label]. */
    private fun press(label: String) {
        // Waiting first makes sure the button exists before it is found by content description.
        waitFor(label)
        compose.onNodeWithContentDescription(label).performClick()
    }

    /**
     * single fails unless exactly one delivery_calls row exists, so this helper suits only tests
     * that place one call.
     */
    private fun call(key: String) = Office.rows("delivery_calls").single()[key]!!.jsonPrimitive.content

    @Test
    fun customerAnswersWithin45sCourierMutesAndEnds() {
        openDetail()
        click("Call customer")
        waitFor("Ringing…")
        waitFor("Order #LG-1002")
        // At 44 s the call is still inside the 45 s window, so the customer joining room call-<id>
        // must connect it.
        advance(Duration.ofSeconds(44))
        Office.call("POST", "/admin/rooms/call-${call("id")}/join", """{"identity":"customer"}""")
        waitFor("0:0", substring = true)
        press("Mute")
        press("Unmute")
        press("Mute")
        press("End call")
        waitFor("Call ended")
        assertEquals("ended", call("status"))
        // 2.5 s after the call ends, the call screen has closed and the detail's button is back.
        advance(Duration.ofMillis(2500))
        compose.onNodeWithText("Call customer").assertExists()
    }

    @Test
    fun nobodyAnswersIn45Seconds() {
        openDetail()
        click("Call customer")
        waitFor("Ringing…")
        // A full 45 s with no answer ends the call as No answer and marks its row ended.
        advance(Duration.ofSeconds(45))
        waitFor("No answer")
        assertEquals("ended", call("status"))
    }

    @Test
    fun aNewCallOutlivesTheLastCallsTimer() {
        openDetail()
        click("Call customer")
        waitFor("Ringing…")
        // Timeline: first call at 0 s, ended at 10 s; second call at 12.5 s; join at 52.5 s. The
        // first call's 45 s timer would have run out at 45 s, so the second call must not be ended
        // by it.
        advance(Duration.ofSeconds(10))
        press("End call")
        waitFor("Call ended")
        advance(Duration.ofMillis(2500))
        click("Call customer")
        waitFor("Ringing…")
        advance(Duration.ofSeconds(40))
        // Two rows now exist, so the ringing one is picked by status.
        val ringing = Office.rows("delivery_calls").single { it["status"]!!.jsonPrimitive.content == "ringing" }
        Office.call("POST", "/admin/rooms/call-${ringing["id"]!!.jsonPrimitive.content}/join", """{"identity":"customer"}""")
        waitFor("0:0", substring = true)
    }

    @Test
    fun refusedCallShowsWhyForSixSeconds() {
        openDetail()
        // With the delivery_calls table gone, starting a call fails with the not-set-up reason.
        Office.call("DELETE", "/admin/tables/delivery_calls")
        click("Call customer")
        waitFor("Couldn't start the call. This feature isn't set up on the LightGrab backend yet.")
        // At 3 s the reason is still shown. By 6 s the detail with #LG-1002 is back.
        advance(Duration.ofSeconds(3))
        compose.onNodeWithText("Couldn't start the call.", substring = true).assertExists()
        advance(Duration.ofSeconds(3))
        compose.onNodeWithText("#LG-1002").assertExists()
    }
}
