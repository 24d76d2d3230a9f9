// Stand-in for the LiveKit Android SDK (io.livekit.android), compiled into the app in place of the real SDK,
// whose native WebRTC can't load on this machine's JVM; talks to the LiveKit stand-in rooms of stubs/supabase.
package io.livekit.android.room.participant

/** This device in the room. There is no audio device; the microphone is only a flag. */
class LocalParticipant {
    @Volatile private var microphoneEnabled = false

    fun isMicrophoneEnabled(): Boolean = microphoneEnabled

    /** Sets the flag; always succeeds. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphoneEnabled = enabled
        return true
    }
}

/** Another member of the room, known by its identity. */
class RemoteParticipant(val identity: String)
