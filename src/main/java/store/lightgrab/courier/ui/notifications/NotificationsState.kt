/*
 * Immutable snapshot of the notifications screen, with a live unread count computed from loaded
 * rows.
 */
package store.lightgrab.courier.ui.notifications

import store.lightgrab.courier.data.CourierNotification

data class NotificationsState(
    val loading: Boolean = true,
    val items: List<CourierNotification> = emptyList(),
    val error: String? = null,
) {
    val unread: Int get() = items.count { it.readAt == null }
}
