// Stand-in for the LightGrab edge functions (/functions/v1), used only on this machine: the
// courier-call function, which keeps delivery_calls rows and hands out LiveKit stand-in tokens.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An edge-function error: `{"error": message}` with [status]. Never 404, which the app reads as "function missing". */
private fun fnError(status: HttpStatusCode, message: String) = ApiError(status, buildJsonObject { put("error", message) })

/** Calls may be started while the order is assigned or out for delivery. */
private val CALLABLE = setOf("courier_assigned", "out_for_delivery")

fun Route.functionRoutes() = post("/functions/v1/{name}") {
    if (call.parameters["name"] != "courier-call") {
        throw ApiError(HttpStatusCode.NotFound, buildJsonObject {
            put("code", "NOT_FOUND")
            put("message", "Requested function was not found")
        })
    }
    val uid = runCatching { call.caller().uid }.getOrNull() ?: throw fnError(HttpStatusCode.Unauthorized, "Sign in to make calls")
    val body = call.bodyObject()
    val orderId = body.str("order_id")
    val room = { c: JsonObject -> c.str("room") ?: "call-${c.str("id")}" }
    val answer = synchronized(Db) {
        val order = Db.find("orders") { it.str("id") == orderId }?.takeIf { it.str("courier_id") == uid }
            ?: throw fnError(HttpStatusCode.Forbidden, "This delivery is not assigned to you")
        val existing = body.str("call_id")?.let { id ->
            Db.find("delivery_calls") { it.str("id") == id && it.str("order_id") == orderId && it.str("courier_id") == uid }
        }
        fun setStatus(status: String, allowedFrom: Set<String>): JsonObject {
            val c = existing ?: throw fnError(HttpStatusCode.BadRequest, "Unknown call for this delivery")
            if (c.str("status") !in allowedFrom) throw fnError(HttpStatusCode.Conflict, "The call is already ${c.str("status")}")
            return Db.update("delivery_calls", buildJsonObject { put("status", status) }) { it.str("id") == c.str("id") }.single()
        }
        when (body.str("action")) {
            "start" -> {
                if (order.str("status") !in CALLABLE) throw fnError(HttpStatusCode.BadRequest, "Calls are only possible during a delivery")
                val id = newId()
                val c = Db.insert("delivery_calls", buildJsonObject {
                    put("id", id)
                    put("order_id", orderId)
                    put("courier_id", uid)
                    put("caller", "courier")
                    put("status", "ringing")
                    put("room", "call-$id")
                })
                tokenAnswer(room(c), uid, id, call.request.headers["Host"])
            }
            "accept" -> setStatus("active", setOf("ringing")).let { tokenAnswer(room(it), uid, it.str("id")!!, call.request.headers["Host"]) }
            "reject" -> setStatus("rejected", setOf("ringing")).let { buildJsonObject { put("call_id", it.str("id")); put("status", "rejected") } }
            // Ending a call that is already over is not an error.
            "end" -> (existing?.takeIf { it.str("status") in setOf("ended", "rejected") } ?: setStatus("ended", setOf("ringing", "active")))
                .let { buildJsonObject { put("call_id", it.str("id")); put("status", it.str("status")) } }
            else -> throw fnError(HttpStatusCode.BadRequest, "Unknown action ${body.str("action")}")
        }
    }
    call.respondJson(answer)
}

/** `{token, url, call_id}`: a LiveKit stand-in token for [room] as "courier-<uid>", and its address on this server. */
private fun tokenAnswer(room: String, uid: String, callId: String, host: String?) = buildJsonObject {
    put("token", Rooms.issueToken(room, "courier-$uid"))
    put("url", "ws://$host/livekit")
    put("call_id", callId)
}
