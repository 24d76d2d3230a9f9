// Stand-in for LiveKit's rooms and signalling, used only on this machine: no media, only who is in
// which room. Talks to the LiveKit client stand-in of stubs/livekit.
package standin

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Rooms and their members. A websocket member has a queue of outgoing messages; an identity joined
 * by admin (e.g. "customer") has none. Members are told when others join or leave.
 */
object Rooms {
    class Grant(val room: String, val identity: String)

    private val tokens = ConcurrentHashMap<String, Grant>()
    private val rooms = HashMap<String, LinkedHashMap<String, Channel<String>?>>() // guarded by this

    /** An opaque token that lets its holder join [room] as [identity]. */
    fun issueToken(room: String, identity: String): String =
        UUID.randomUUID().toString().also { tokens[it] = Grant(room, identity) }

    fun grant(token: String?): Grant? = token?.let { tokens[it] }

    fun join(room: String, identity: String) = add(room, identity, null)

    fun leave(room: String, identity: String) = remove(room, identity, null)

    /** Empties every room, which closes the members' websockets, and forgets all tokens. */
    @Synchronized
    fun reset() {
        rooms.values.forEach { members -> members.values.forEach { it?.close() } }
        rooms.clear()
        tokens.clear()
    }

    /** Adds a member; a websocket member ([out] set) is first sent the identities already there. */
    @Synchronized
    fun add(room: String, identity: String, out: Channel<String>?) {
        val members = rooms.getOrPut(room) { LinkedHashMap() }
        out?.trySend(buildJsonObject {
            put("type", "joined")
            put("participants", JsonArray(members.keys.filter { it != identity }.map(::JsonPrimitive)))
        }.toString())
        val isNew = identity !in members
        members[identity] = out
        if (isNew) tell(members, identity, "participant_joined")
    }

    /** Removes a member; with [out] set, only if that websocket is still the member (not a newer one). */
    @Synchronized
    fun remove(room: String, identity: String, out: Channel<String>?) {
        val members = rooms[room] ?: return
        if (identity !in members || (out != null && members[identity] !== out)) return
        members.remove(identity)
        tell(members, identity, "participant_left")
        if (members.isEmpty()) rooms.remove(room)
    }

    private fun tell(members: Map<String, Channel<String>?>, identity: String, type: String) {
        val msg = buildJsonObject { put("type", type); put("identity", identity) }.toString()
        members.forEach { (other, out) -> if (other != identity) out?.trySend(msg) }
    }
}

/** The LiveKit signalling websocket: `/livekit/rtc?access_token=<token from Rooms.issueToken>`. */
fun Route.livekitRoutes() {
    webSocket("/livekit/rtc") {
        val grant = Rooms.grant(call.request.queryParameters["access_token"])
        if (grant == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unknown access token"))
            return@webSocket
        }
        val out = Channel<String>(Channel.UNLIMITED)
        Rooms.add(grant.room, grant.identity, out)
        // The queue is closed by Rooms.reset, which then closes the socket.
        val writer = launch {
            for (msg in out) send(Frame.Text(msg))
            close()
        }
        try {
            for (frame in incoming) Unit
        } finally {
            Rooms.remove(grant.room, grant.identity, out)
            writer.cancel()
        }
    }
}
