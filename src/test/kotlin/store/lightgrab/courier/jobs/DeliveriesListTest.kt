/*
 * Checks the Deliveries tab's category counts and per-tab lists for the seeded orders. It also
 * checks that a failed pull-to-refresh shows an error while keeping the rows already loaded.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office

/** Job 9: the Deliveries tab. */
class DeliveriesListTest : AppTest() {
    @Test
    fun listsEachCategoryAndShowsAFailedRefresh() {
        signInToHome()
        // Waits for Home's data before switching tabs.
        waitFor("#LG-1003")
        click("Deliveries")
        listOf("New (2)", "Active (1)", "Completed (1)", "Cancelled (1)").forEach { waitFor(it) }
        click("New (2)")
        waitFor("#LG-1001")
        waitFor("#LG-1002")
        // LG-1003 is the active order, so it must not be listed under New.
        compose.onNode(hasText("#LG-1003")).assertDoesNotExist()
        click("Cancelled (1)")
        waitFor("#LG-1005")
        // With the orders table deleted, a swipe down on the list holding LG-1005 fails. The error
        // shows and LG-1005 stays listed.
        Office.call("DELETE", "/admin/tables/orders")
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("#LG-1005"))).performTouchInput { swipeDown() }
        waitFor("This feature isn't set up on the LightGrab backend yet.")
        waitFor("#LG-1005")
    }
}
