/*
 * Effect block that reloads the delivery for the courier's userId; it is keyed on the listed
 * copy's update time.
 */
package store.lightgrab.courier.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.ui.detail.DeliveryDetailViewModel
import store.lightgrab.courier.ui.detail.DetailState

internal class LoadIfNotLoadingLambda(
    private val vm: DeliveryDetailViewModel,
    private val id: String,
    private val courier: Courier,
    private val state: State<DetailState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The State is read when the block runs, so a load already in flight skips this one.
        if (!state.value.loading) {
            vm.load(id, courier.userId)
        }
    }
}
