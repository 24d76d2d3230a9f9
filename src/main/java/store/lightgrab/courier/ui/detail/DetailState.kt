/*
 * Immutable state of a delivery detail screen, starting as loading with no data; load errors,
 * not-found, and an action's submitting flag and result messages are held separately.
 */
package store.lightgrab.courier.ui.detail

import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.data.OrderItem
import store.lightgrab.courier.data.StatusEvent

data class DetailState(
    val loading: Boolean = true,
    val delivery: Delivery? = null,
    val customerName: String? = null,
    val items: List<OrderItem> = emptyList(),
    val timeline: List<StatusEvent> = emptyList(),
    val error: String? = null,
    val notFound: Boolean = false,
    val submitting: Boolean = false,
    val actionError: String? = null,
    val actionSuccess: String? = null,
)
