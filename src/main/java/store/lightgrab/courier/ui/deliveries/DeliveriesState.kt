/*
 * Holds immutable deliveries-screen state; byCategory sorts items by running each deliveryStatus
 * through DeliveryWorkflow.category, and count and active build on it.
 */
package store.lightgrab.courier.ui.deliveries

import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.DeliveryWorkflow

data class DeliveriesState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<Delivery> = emptyList(),
    val error: String? = null,
    val loadedOnce: Boolean = false,
    val lookupError: String? = null,
) {
    /**
     * Rescans all items on every call, so count and active each filter the whole list again.
     */
    fun byCategory(c: DeliveryCategory): List<Delivery> =
        items.filter { DeliveryWorkflow.category(it.deliveryStatus) == c }

    /** How many items sit under [c], as its chip shows. */
    fun count(c: DeliveryCategory): Int = byCategory(c).size

    /**
     * Returns the first ACTIVE item, or else the first NEW one, or null when both are empty.
     */
    val active: Delivery?
        get() = byCategory(DeliveryCategory.ACTIVE).firstOrNull()
            ?: byCategory(DeliveryCategory.NEW).firstOrNull()
}
