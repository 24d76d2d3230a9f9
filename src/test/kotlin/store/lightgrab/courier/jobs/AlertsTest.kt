/*
 * Checks the Home bell's unread count, opening an alert from the Alerts tab, and Mark all read,
 * all against Office's courier_notifications rows. It also checks that a row inserted later
 * reaches the open list without a reload.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 18: the Alerts tab and the Home bell. */
class AlertsTest : AppTest() {
    /**
     * Waits until the node described as Notifications also carries the expected count as text,
     * then taps it.
     */
    private fun bell(unread: String) {
        until { compose.onAllNodes(hasContentDescription("Notifications") and hasText(unread)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Notifications")).performClick()
    }

    /**
     * Unread means read_at is JSON null. toString on a JSON string keeps its quotes, so user_id is
     * matched with contains, and the titles come back quoted, as the assertion below expects.
     */
    private fun unreadInOffice() = Office.rows("courier_notifications")
        .filter { it["user_id"].toString().contains(Seed.COURIER) && it["read_at"] == JsonNull }.map { it["title"].toString() }

    @Test
    fun opensMarksReadAndReceivesAlerts() {
        signInToHome()
        // The seed has two unread alerts. Opening one leaves only Cash on delivery unread.
        bell("2")
        click("New delivery assigned")
        waitFor("Order #LG-1002")
        assertEquals(listOf("\"Cash on delivery\""), unreadInOffice())
        compose.onNode(hasContentDescription("Back")).performClick()
        click("Home")
        bell("1")
        click("Mark all read")
        until { compose.onAllNodes(hasText("Mark all read")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf<String>(), unreadInOffice())
        // A fresh unread row should show up in the open list and bring Mark all read back.
        Office.insert("courier_notifications",
            """{"user_id":"${Seed.COURIER}","title":"Order ready","body":"LG-1001 is packed.","order_id":"${Seed.CASH_ORDER}"}""")
        waitFor("LG-1001 is packed.")
        waitFor("Mark all read")
        posted("Order ready")
    }
}
