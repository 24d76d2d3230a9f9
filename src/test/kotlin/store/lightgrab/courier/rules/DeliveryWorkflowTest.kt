/*
 * Pins the delivery rules in DeliveryWorkflow, DeliveryStatus and the Deliveries state. It checks
 * which statuses can move forward or be worked, which inputs allow confirming delivery, how wire
 * strings map to statuses and categories, and how the active order and payment labels are chosen.
 */
package store.lightgrab.courier.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.DeliveryStatus
import store.lightgrab.courier.data.DeliveryStatus.COURIER_ASSIGNED
import store.lightgrab.courier.data.DeliveryStatus.DELIVERED
import store.lightgrab.courier.data.DeliveryStatus.OUT_FOR_DELIVERY
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.ui.deliveries.DeliveriesState
import store.lightgrab.courier.ui.deliveries.paymentLabel

/** The delivery rules the Home, Deliveries and detail screens rest on. */
class DeliveryWorkflowTest {
    /**
     * The id and number carry the status, so each test order is told apart; the payment fields
     * stay null unless given.
     */
    private fun order(status: String, method: String? = null, paid: String? = null) =
        Delivery("id-$status", "LG-$status", status = status, paymentMethod = method, paymentStatus = paid)

    @Test
    fun onlyAssignedAndOutForDeliveryOrdersCanBeWorked() {
        // Loops over every entry, UNKNOWN included, so a status added to DeliveryStatus is checked
        // without changing this test.
        for (s in DeliveryStatus.entries) {
            val workable = s == COURIER_ASSIGNED || s == OUT_FOR_DELIVERY
            // Only two steps exist, assigned to out for delivery and out for delivery to
            // delivered; every other status must give null, and s.name labels a failing entry.
            assertEquals(s.name, mapOf(COURIER_ASSIGNED to OUT_FOR_DELIVERY, OUT_FOR_DELIVERY to DELIVERED)[s],
                DeliveryWorkflow.nextStep(s))
            assertEquals(s.name, workable, DeliveryWorkflow.canReportIssue(s))
            assertEquals(s.name, workable, DeliveryWorkflow.canCallCustomer(s))
            assertEquals(s.name, s == OUT_FOR_DELIVERY, DeliveryWorkflow.needsLocationSharing(s))
        }
        // Skipping the out-for-delivery step is not allowed.
        assertFalse(DeliveryWorkflow.canTransition(COURIER_ASSIGNED, DELIVERED))
        assertFalse(DeliveryWorkflow.requiresConfirmation(OUT_FOR_DELIVERY))
    }

    @Test
    fun deliveryIsConfirmedOnlyHandedOverAndWithCashSettled() {
        // Each key holds the four canConfirmDelivery arguments in order. The first must be true,
        // and when the second is true, either the third or the fourth alone settles it; [true,
        // true, false, false] fails.
        val cases = mapOf(
            listOf(true, false, false, false) to true, // card or wallet: handing over is enough
            listOf(false, false, true, false) to false,
            listOf(true, true, false, false) to false, // unpaid cash not collected
            listOf(true, true, true, false) to true,
            listOf(true, true, false, true) to true,
        )
        cases.forEach { (c, ok) -> assertEquals("$c", ok, DeliveryWorkflow.canConfirmDelivery(c[0], c[1], c[2], c[3])) }
    }

    @Test
    fun wireStatusesSortIntoCategories() {
        // Surrounding spaces and capitals are accepted, while an unmapped value or null gives
        // UNKNOWN instead of failing.
        assertEquals(DELIVERED, DeliveryStatus.fromWire(" Delivered "))
        assertEquals(DeliveryStatus.UNKNOWN, DeliveryStatus.fromWire("picked_up"))
        assertEquals(DeliveryStatus.UNKNOWN, DeliveryStatus.fromWire(null))
        // UNKNOWN falls into NEW together with procurement_pending.
        val expected = mapOf(
            "procurement_pending" to DeliveryCategory.NEW, "unknown" to DeliveryCategory.NEW,
            "completed" to DeliveryCategory.COMPLETED, "cancelled" to DeliveryCategory.CANCELLED,
        )
        expected.forEach { (wire, c) -> assertEquals(wire, c, DeliveryWorkflow.category(DeliveryStatus.fromWire(wire))) }
    }

    @Test
    fun listAndPaymentSummaries() {
        val new = order("courier_assigned")
        val out = order("out_for_delivery")
        // The out-for-delivery order wins even when listed second; delivered orders are passed
        // over, and a list with only cancelled orders has no active one.
        assertEquals(out, DeliveriesState(items = listOf(new, out)).active)
        assertEquals(new, DeliveriesState(items = listOf(order("delivered"), new)).active)
        assertNull(DeliveriesState(items = listOf(order("cancelled"))).active)
        // The out-for-delivery order is left out of NEW, and list order is kept.
        assertEquals(listOf(new), DeliveriesState(items = listOf(out, new)).byCategory(DeliveryCategory.NEW))
        // paystack shows as Card / transfer and awaiting_amount as Awaiting amount; an unmapped
        // method such as bank passes through as it is, and a null payment status shows a dash.
        assertEquals("Card / transfer · Awaiting amount", paymentLabel(order("x", "paystack", "awaiting_amount")))
        assertEquals("bank · —", paymentLabel(order("x", "bank")))
    }
}
