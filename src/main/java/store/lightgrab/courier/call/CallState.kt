package store.lightgrab.courier.call

import store.lightgrab.courier.data.DeliveryCall

/**
 * The call states the UI renders; one shared state covers both directions.
 */
sealed interface CallState {
    data object Idle : CallState

    /** A call for a delivery is ringing. */
    data class Ringing(
        val deliveryId: String,
        val orderNumber: String?,
        val callId: String?,
    ) : CallState

    /** A call for a delivery is coming in to the courier. */
    data class Incoming(
        val call: DeliveryCall,
        val orderNumber: String?,
    ) : CallState

    /** The call is being connected, in either direction. */
    data class Connecting(
        val deliveryId: String,
        val orderNumber: String?,
        val outgoing: Boolean,
    ) : CallState

    /**
     * Ids stay alongside muted and startedAt, so the UI can show the call and its elapsed time.
     */
    data class InCall(
        val deliveryId: String,
        val orderNumber: String?,
        val callId: String?,
        val muted: Boolean,
        val startedAt: Long,
    ) : CallState

    /**
     * Ids are kept so the same call is still shown while it reconnects.
     */
    data class Reconnecting(
        val deliveryId: String,
        val orderNumber: String?,
        val callId: String?,
    ) : CallState

    /**
     * Ended is a normal finish with a reason; Failed carries an error message.
     */
    data class Ended(val reason: String) : CallState
    data class Failed(val message: String) : CallState
}
