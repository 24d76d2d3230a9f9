/*
 * Tests incoming customer calls by inserting ringing delivery_calls rows in Office and joining
 * their rooms as the customer. Of three calls, only the one for the courier's open paid order
 * should ring through. The tests then answer it or decline it and check the row's status and what
 * the screen shows.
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

/** Job 21: a customer's call rings through realtime; the courier answers or declines it. */
class IncomingCallTest : AppTest() {
    /** The customer calls about [order] in call [id], and joins its room. */
    private fun ring(id: String, order: String) {
        // Writes a ringing row whose room is call-<id>, matching the room the customer then joins.
        Office.insert("delivery_calls", """{"id":"$id","order_id":"$order","courier_id":"${Seed.COURIER}",
            "caller":"customer","status":"ringing","room":"call-$id"}""")
        Office.call("POST", "/admin/rooms/call-$id/join", """{"identity":"customer"}""")
    }

    /** Rings for another courier's order and a delivered one, which must not show, then for LG-1002. */
    private fun ringThrough(): String {
        signInToHome()
        ring(ID + "1", Seed.OTHERS_ORDER)
        ring(ID + "2", "33333333-3333-4333-8333-000000001004")
        ring(ID + "3", Seed.PAID_ORDER)
        waitFor("Incoming LightGrab call")
        waitFor("Order #LG-1002")
        // Returns the id of the only call expected on screen.
        return ID + "3"
    }

    private fun press(label: String) {
        waitFor(label)
        compose.onNodeWithContentDescription(label).performClick()
    }

    private fun status(id: String) = Office.rows("delivery_calls")
        .single { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content

    @Test
    fun answeredCallEndsWhenTheCustomerHangsUp() {
        val id = ringThrough()
        press("Answer")
        // Answering sets the call row to active.
        waitFor("0:0", substring = true)
        assertEquals("active", status(id))
        // The customer leaving the room ends the call on the courier's side.
        Office.call("POST", "/admin/rooms/call-$id/leave", """{"identity":"customer"}""")
        waitFor("The customer ended the call")
    }

    @Test
    fun declinedCall() {
        val id = ringThrough()
        press("Decline")
        waitFor("Call declined")
        // Declining stores rejected. After 2.5 s the screen is back on Home.
        assertEquals("rejected", status(id))
        advance(Duration.ofMillis(2500))
        compose.onNodeWithText("Current delivery").assertExists()
    }

    private companion object {
        /**
         * Appending 1, 2 or 3 in ringThrough gives three distinct call ids.
         */
        const val ID = "55555555-5555-4555-8555-00000000000"
    }
}
