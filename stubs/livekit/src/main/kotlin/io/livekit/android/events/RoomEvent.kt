// Stand-in for the LiveKit Android SDK (io.livekit.android), compiled into the app in place of the real SDK,
// whose native WebRTC can't load on this machine's JVM; talks to the LiveKit stand-in rooms of stubs/supabase.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

/** An object whose events can be collected. */
interface EventListenable<out T> {
    val events: SharedFlow<T>
}

/** The room events the app reacts to. */
sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)

    /** The connection ended without [Room.disconnect] being called; [error] says why. */
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}
