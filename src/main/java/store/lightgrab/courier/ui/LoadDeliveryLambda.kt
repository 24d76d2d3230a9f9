package store.lightgrab.courier.ui

import kotlinx.coroutines.CoroutineScope
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.ui.detail.DeliveryDetailViewModel

internal class LoadDeliveryLambda(
    private val vm: DeliveryDetailViewModel,
    private val id: String,
    private val courier: Courier,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. Each run loads the delivery for courier.userId, even
     * if a load is already running.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        vm.load(id, courier.userId)
    }
}
