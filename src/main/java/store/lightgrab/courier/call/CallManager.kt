/*
 * Runs one audio call at a time for a delivery and publishes its progress as a CallState flow that
 * the public actions advance. Each action runs as a coroutine on the main dispatcher. startCall
 * and accept first fetch a CallToken from CallRepository, then connect creates a LiveKit Room,
 * listens to its events and joins with the token. Room events and the no-answer timer move the
 * state through Ringing, InCall, Reconnecting and Ended, and teardown stops the listener and
 * releases the room. dismiss turns an Ended or Failed state back into Idle.
 */
package store.lightgrab.courier.call

import android.content.Context

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.data.CallRepository
import store.lightgrab.courier.data.CallToken
import store.lightgrab.courier.data.DeliveryCall
import store.lightgrab.courier.data.friendlyMessage

/**
 * Holds the call state machine and drives the LiveKit Room.
 */
class CallManager(private val context: Context, private val repo: CallRepository) {

    /**
     * SupervisorJob stops one failing child, such as the no-answer timer, from cancelling the
     * scope and every later action.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    private var room: Room? = null
    private var eventsJob: Job? = null
    /**
     * Set from the inbound call in accept or from the token in connect, and sent to repo.endCall
     * on hang-up.
     */
    internal var callId: String? = null
    private var deliveryId: String? = null
    internal var orderNumber: String? = null

    /** A realtime incoming-call ring arrived. Ignored if we're already on a call. */
    fun showIncoming(call: DeliveryCall, orderNumber: String?) {
        // A ring replaces only an Idle, Ended or Failed state. While a call is Incoming,
        // Connecting, Ringing, InCall or Reconnecting, the new ring is dropped.
        if (_state.value is CallState.Idle || _state.value is CallState.Ended || _state.value is CallState.Failed) {
            _state.value = CallState.Incoming(call, orderNumber)
        }
    }

    /** Call the customer (courier-initiated). */
    fun startCall(deliveryId: String, orderNumber: String?) = scope.launch {
        this@CallManager.deliveryId = deliveryId
        this@CallManager.orderNumber = orderNumber
        // Connecting is shown before the network request, and a throwing repo.startCall turns it
        // into Failed.
        _state.value = CallState.Connecting(deliveryId, orderNumber, outgoing = true)
        runCatching { repo.startCall(deliveryId) }
            .onSuccess { connect(it, outgoing = true) }
            .onFailure { _state.value = CallState.Failed("Couldn't start the call. ${it.friendlyMessage()}") }
    }

    /** Answer a ringing inbound call. */
    fun accept() = scope.launch {
        // Acting only on an Incoming state means a repeated tap after the state has moved on does
        // nothing.
        val incoming = _state.value as? CallState.Incoming ?: return@launch
        deliveryId = incoming.call.orderId
        callId = incoming.call.id
        orderNumber = incoming.orderNumber
        _state.value = CallState.Connecting(incoming.call.orderId, incoming.orderNumber, outgoing = false)
        runCatching { repo.acceptCall(incoming.call.orderId, incoming.call.id) }
            .onSuccess { connect(it, outgoing = false) }
            .onFailure { _state.value = CallState.Failed("Couldn't answer the call. ${it.friendlyMessage()}") }
    }

    fun reject() = scope.launch {
        val incoming = _state.value as? CallState.Incoming ?: return@launch
        // A failed reject request is swallowed, and the call is still shown as declined.
        runCatching { repo.rejectCall(incoming.call.orderId, incoming.call.id) }
        _state.value = CallState.Ended("Call declined")
    }

    /** Toggles the local microphone and mirrors the result in the muted flag. */
    fun toggleMute() = scope.launch {
        val s = _state.value as? CallState.InCall ?: return@launch
        val r = room ?: return@launch
        // Passing the current muted flag inverts it: muted=true enables the mic and flips the flag
        // to false. The flag changes only if the call succeeds.
        runCatching { r.localParticipant.setMicrophoneEnabled(s.muted) } // s.muted is true -> enable
            .onSuccess { _state.value = s.copy(muted = !s.muted) }
    }

    fun hangUp() = scope.launch {
        // The server is told after the room is released. The request is skipped when no delivery
        // was ever set.
        val d = deliveryId
        teardown()
        d?.let { runCatching { repo.endCall(it, callId) } }
        _state.value = CallState.Ended("Call ended")
    }

    fun dismiss() {
        if (_state.value is CallState.Ended || _state.value is CallState.Failed) _state.value = CallState.Idle
    }

    // ---------------- Internals ----------------

    private suspend fun connect(token: CallToken, outgoing: Boolean) {
        // startCall and accept set deliveryId before their requests, so it is present on both
        // paths.
        val d = deliveryId ?: return
        token.callId?.let { callId = it }
        // A non-blank URL in the token wins over AppConfig.livekitUrl. If both are blank, the call
        // fails before any Room is created.
        val url = token.url?.takeIf { it.isNotBlank() } ?: AppConfig.livekitUrl
        if (url.isBlank()) {
            _state.value = CallState.Failed("Calling isn't configured on the LightGrab backend yet.")
            return
        }

        val r = LiveKit.create(context.applicationContext)
        room = r
        // The collector starts before r.connect, so events raised while joining are seen.
        eventsJob = scope.launch {
            r.events.events.collect { event ->
                when (event) {
                    is RoomEvent.ParticipantConnected ->
                        _state.value = CallState.InCall(d, orderNumber, callId, muted = false, startedAt = System.currentTimeMillis())
                    is RoomEvent.ParticipantDisconnected -> {
                        teardown()
                        _state.value = CallState.Ended("The customer ended the call")
                    }
                    is RoomEvent.Reconnecting -> _state.value = CallState.Reconnecting(d, orderNumber, callId)
                    is RoomEvent.Reconnected -> {
                        val s = _state.value
                        // Only a Reconnecting state returns to InCall; the mute flag follows the
                        // microphone and the start time is reset.
                        if (s is CallState.Reconnecting) _state.value = CallState.InCall(d, orderNumber, callId, !r.localParticipant.isMicrophoneEnabled(), System.currentTimeMillis())
                    }
                    is RoomEvent.Disconnected -> if (_state.value !is CallState.Ended) {
                        teardown(); _state.value = CallState.Ended("Call disconnected")
                    }
                    else -> Unit
                }
            }
        }

        runCatching {
            r.connect(url, token.token)
            r.localParticipant.setMicrophoneEnabled(true) // audio only
        }.onSuccess {
            // If the other party is already in the room we can go live immediately.
            val remoteOnline = r.remoteParticipants.isNotEmpty()
            // An answered inbound call goes straight to InCall. An outgoing call with nobody in
            // the room waits in Ringing until ParticipantConnected.
            _state.value = if (remoteOnline || !outgoing) {
                CallState.InCall(d, orderNumber, callId, muted = false, startedAt = System.currentTimeMillis())
            } else {
                CallState.Ringing(d, orderNumber, callId)
            }
            // Auto-end an outgoing call that nobody answers within ~45s. Only this call's room
            // counts, so a later call isn't ended by an earlier call's timer.
            if (outgoing && !remoteOnline) scope.launch {
                delay(45_000)
                // Suppose call A is ringing, the user hangs up and starts call B within 45 s. A's
                // timer then finds room pointing at B's Room, the check fails, and B is untouched.
                // join waits for hangUp's "Call ended" so that "No answer" is the final state.
                if (_state.value is CallState.Ringing && room === r) { hangUp().join(); _state.value = CallState.Ended("No answer") }
            }
        }.onFailure {
            // Releases the half-joined room so a later call starts from no room.
            teardown()
            _state.value = CallState.Failed("The call couldn't connect. ${it.friendlyMessage()}")
        }
    }

    private fun teardown() {
        // The collector is cancelled before disconnecting, so events from the disconnect are not
        // handled as a new ending.
        eventsJob?.cancel(); eventsJob = null
        // Each call is wrapped on its own, so release still runs if disconnect throws.
        room?.let { r -> runCatching { r.disconnect() }; runCatching { r.release() } }
        room = null
    }
}
