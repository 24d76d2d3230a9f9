/*
 * Dismiss-message callback for the delivery detail screen; each call runs the view model's
 * clearAction.
 */
package store.lightgrab.courier.ui

import store.lightgrab.courier.ui.detail.DeliveryDetailViewModel

internal class ClearActionReference(
    private val vm: DeliveryDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.clearAction()
    }
}
