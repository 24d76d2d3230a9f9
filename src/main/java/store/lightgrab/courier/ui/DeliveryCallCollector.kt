/*
 * Collects incoming delivery calls and shows a ring only for an order already in the deliveries
 * list whose status allows calling the customer.
 */
package store.lightgrab.courier.ui

import kotlinx.coroutines.flow.FlowCollector
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.DeliveryCall
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.ui.deliveries.DeliveriesViewModel

internal class DeliveryCallCollector(
    private val deliveriesVm: DeliveriesViewModel,
    private val app: LightGrabApp,
) : FlowCollector<DeliveryCall> {
    override suspend fun emit(value: DeliveryCall) {
        // Looks up the order in the list's current snapshot; a call for an order not listed is
        // dropped.
        val order = deliveriesVm.state.value.items.firstOrNull { it.id == value.orderId }
            ?: return
        if (DeliveryWorkflow.canCallCustomer(order.deliveryStatus)) {
            app.callManager?.showIncoming(value, order.orderNumber)
        }
    }
}
