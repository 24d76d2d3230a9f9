// Stand-in for the LiveKit Android SDK (io.livekit.android), compiled into the app in place of the real SDK,
// whose native WebRTC can't load on this machine's JVM; talks to the LiveKit stand-in rooms of stubs/supabase.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private val http = OkHttpClient()

/**
 * A call room. [connect] opens the stand-in's signalling websocket and returns once the server has
 * said who is already there; later joins and leaves arrive as [events].
 */
class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }
    val localParticipant = LocalParticipant()
    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes

    private var socket: WebSocket? = null
    /** Set once the connection is over, by [disconnect] or by the socket, so it ends only once. */
    private val ended = AtomicBoolean(false)

    /** Connects to "[url]/rtc"; throws if the server refuses [token] or can't be reached. */
    suspend fun connect(url: String, token: String) {
        val joined = CompletableDeferred<Unit>()
        fun lost(e: Exception) {
            if (!joined.isCompleted) joined.completeExceptionally(e)
            else if (ended.compareAndSet(false, true)) flow.tryEmit(RoomEvent.Disconnected(this, e))
        }
        val request = Request.Builder().url("$url/rtc?access_token=$token").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = Json.parseToJsonElement(text).jsonObject
                val identity = msg["identity"]?.jsonPrimitive?.content
                when (msg["type"]?.jsonPrimitive?.content) {
                    "joined" -> {
                        msg.getValue("participants").jsonArray.forEach {
                            val id = it.jsonPrimitive.content
                            remotes[id] = RemoteParticipant(id)
                        }
                        joined.complete(Unit)
                    }
                    "participant_joined" -> if (identity != null) {
                        val p = RemoteParticipant(identity)
                        remotes[identity] = p
                        flow.tryEmit(RoomEvent.ParticipantConnected(this@Room, p))
                    }
                    "participant_left" -> remotes.remove(identity ?: return)?.let {
                        flow.tryEmit(RoomEvent.ParticipantDisconnected(this@Room, it))
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                lost(IOException(reason.ifBlank { "The call server closed the connection ($code)" }))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost(t as? Exception ?: IOException(t))
            }
        })
        try {
            joined.await()
        } catch (e: Throwable) {
            socket?.cancel()
            throw e
        }
    }

    /** Leaves the room; no [RoomEvent.Disconnected] follows. */
    fun disconnect() {
        ended.set(true)
        socket?.close(1000, null)
        socket = null
        remotes.clear()
    }

    fun release() = disconnect()
}
