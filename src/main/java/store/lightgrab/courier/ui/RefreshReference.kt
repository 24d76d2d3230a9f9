/*
 * Refresh callback for the notifications screen; each call runs the view model's refresh.
 */
package store.lightgrab.courier.ui

import store.lightgrab.courier.ui.notifications.NotificationsViewModel

internal class RefreshReference(
    private val vm: NotificationsViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
