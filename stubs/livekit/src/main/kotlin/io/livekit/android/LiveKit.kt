// Stand-in for the LiveKit Android SDK (io.livekit.android), compiled into the app in place of the real SDK,
// whose native WebRTC can't load on this machine's JVM; talks to the LiveKit stand-in rooms of stubs/supabase.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

/** Entry point of the SDK: makes rooms. */
object LiveKit {
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context): Room = Room()
}
