package store.lightgrab.courier.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.ui.detail.DeliveryDetailViewModel

internal class LoadDeliveryLambda(
    private val vm: DeliveryDetailViewModel,
    private val id: String,
    private val courier: Courier,
) : Function2<CoroutineScope, Continuation<Unit>, Unit> {
    /**
     * The scope and continuation are unused. Each run loads the delivery for courier.userId, even
     * if a load is already running.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>) {
        vm.load(id, courier.userId)
    }
}
