/*
 * Opens a new order's detail from the Deliveries list and checks its customer, address, payment,
 * items and timeline. A deep link to another courier's order must show Order unavailable instead.
 */
package store.lightgrab.courier.jobs

import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Seed

/** Job 11: a delivery's detail. */
class DeliveryDetailTest : AppTest() {
    @Test
    fun showsTheOrderAndNotAnotherCouriers() {
        signInToHome()
        click("Deliveries")
        click("New (2)")
        click("#LG-1001")
        listOf(
            "Order #LG-1001", "Chinedu Eze", "12 Admiralty Way, Lekki Phase 1, Lagos", "Cash · Unpaid", "₦18,500",
            "Rice (5 kg bag)", "2 kg", "Unavailable", "Items packed at the Lekki store",
        ).forEach { waitFor(it) }
        open("lightgrabcourier://delivery/${Seed.OTHERS_ORDER}")
        waitFor("Order unavailable")
    }
}
