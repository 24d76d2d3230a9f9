package store.lightgrab.courier.ui

import kotlinx.coroutines.flow.FlowCollector
import store.lightgrab.courier.data.DeliveryCall

// Ignores any error raised by the incoming-call flow.
internal class DeliveryCallErrorHandler : suspend (FlowCollector<DeliveryCall>, Throwable) -> Unit {
    /**
     * Nothing is rethrown or emitted, so a failure just ends call collection.
     */
    override suspend fun invoke(collector: FlowCollector<DeliveryCall>, e: Throwable) = Unit
}
