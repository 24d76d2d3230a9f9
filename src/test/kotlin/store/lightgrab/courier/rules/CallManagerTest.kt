/*
 * Sets the app's call manager state directly and checks two guards. With a call under way or
 * already ringing, showIncoming and dismiss leave the state as it was. After Ended or Failed,
 * showIncoming moves to Incoming and dismiss returns to Idle.
 */
package store.lightgrab.courier.rules

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import store.lightgrab.courier.AppRunner
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.call.CallState
import store.lightgrab.courier.data.DeliveryCall

/** The call state machine's guards: a ring never replaces a live call, and only finished calls are dismissed. */
@RunWith(AppRunner::class)
class CallManagerTest {
    @Test
    fun ringsShowOnlyBetweenCallsAndOnlyFinishedCallsAreDismissed() {
        val cm = LightGrabApp.instance.callManager!!
        val ring = DeliveryCall("c1", "o1", "u1", "customer", "ringing", "2026-12-17T09:30:00.000Z")
        val live = listOf(
            CallState.Connecting("o1", null, true), CallState.Ringing("o1", null, null),
            CallState.InCall("o1", null, null, false, 0), CallState.Reconnecting("o1", null, null),
            CallState.Incoming(ring, "LG-1"),
        )
        for (s in live) {
            cm._state.value = s
            // A different call id and number from the ringing call in the list, so the Incoming
            // case shows a second ring does not replace the first.
            cm.showIncoming(ring.copy(id = "c2"), "LG-2")
            cm.dismiss()
            assertEquals(s, cm.state.value)
        }
        for (s in listOf(CallState.Ended("Call ended"), CallState.Failed("No"))) {
            cm._state.value = s
            cm.showIncoming(ring, "LG-1")
            assertEquals(CallState.Incoming(ring, "LG-1"), cm.state.value)
            // The state is set back because showIncoming just moved it to Incoming, which dismiss
            // leaves alone.
            cm._state.value = s
            cm.dismiss()
            assertEquals(CallState.Idle, cm.state.value)
        }
    }
}
