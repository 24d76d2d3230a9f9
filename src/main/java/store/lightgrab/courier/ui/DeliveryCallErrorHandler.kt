package store.lightgrab.courier.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector
import store.lightgrab.courier.data.DeliveryCall

// Ignores any error raised by the incoming-call flow.
internal class DeliveryCallErrorHandler :
    Function3<FlowCollector<in DeliveryCall>, Throwable, Continuation<Unit>, Unit> {
    /**
     * Nothing is rethrown or emitted, so a failure just ends call collection.
     */
    override fun invoke(collector: FlowCollector<in DeliveryCall>, e: Throwable, continuation: Continuation<Unit>) = Unit
}
