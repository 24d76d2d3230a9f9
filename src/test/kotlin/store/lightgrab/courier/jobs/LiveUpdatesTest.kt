/*
 * Changes orders in Office and checks the open and completed counts on Home and the local
 * notifications. The 45-second poll is pushed by advancing the clock. Some changes must notify,
 * while finished rows and other status changes must post nothing.
 */
package store.lightgrab.courier.jobs

import android.app.NotificationManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 14: Office's changes reach the list through realtime and the 45 s poll, with local notifications. */
class LiveUpdatesTest : AppTest() {
    /**
     * Inserts an order for the signed-in courier, with only number, status and address set.
     */
    private fun order(number: String, status: String) =
        Office.insert("orders", """{"order_number":"$number","courier_id":"${Seed.COURIER}","status":"$status","full_address":"1 Broad Street, Lagos"}""")

    @Test
    fun assignmentsCancellationsAndReassignmentsRefreshAndNotify() {
        signInToHome()
        // The seed gives 2 new plus 1 active, so 3 open.
        waitFor("3 open")
        order("LG-1006", "courier_assigned")
        posted("New delivery assigned")
        waitFor("4 open")
        Office.update("orders", Seed.CASH_ORDER, """{"status":"cancelled"}""")
        posted("Order cancelled")
        // Moved to another courier, the row no longer matches the realtime filter: only the poll sees it.
        Office.update("orders", Seed.PAID_ORDER, """{"courier_id":"${Seed.OTHER}"}""")
        // Advancing 45 s triggers the poll that notices the reassignment.
        advance(Duration.ofSeconds(45))
        posted("Assignment changed")
        // 4 open, minus the cancelled cash order and the reassigned paid order, gives 2.
        waitFor("2 open")
    }

    @Test
    fun finishedRowsAndOtherStatusChangesPostNothing() {
        signInToHome()
        waitFor("1 completed")
        order("LG-1007", "delivered")
        order("LG-1008", "cancelled")
        Office.update("orders", Seed.CASH_ORDER, """{"status":"delivered"}""")
        // 1 seeded + LG-1007 + the cash order now delivered gives 3; the cancelled LG-1008 is not
        // counted.
        waitFor("3 completed")
        Office.update("orders", "33333333-3333-4333-8333-000000001004", """{"courier_id":"${Seed.OTHER}"}""")
        Office.update("orders", "33333333-3333-4333-8333-000000001005", """{"courier_id":"${Seed.OTHER}"}""")
        advance(Duration.ofSeconds(45))
        // After the poll, completed LG-1004 has left, giving 2. LG-1005 was cancelled, so it never
        // counted.
        waitFor("2 completed")
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }
}
