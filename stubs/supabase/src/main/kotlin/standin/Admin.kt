// Stand-in back office, used only on this machine: lets tests reset the data, read sent mails,
// change settings, edit tables as LightGrab staff would, revoke sessions and move call members.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

private fun ApplicationCall.requireService() {
    if (request.headers["apikey"] != Settings.serviceKey) {
        throw pgError(HttpStatusCode.Unauthorized, "401", "Admin endpoints need the service key in the apikey header")
    }
}

/** Rows of [table] whose key (id, or user_id where the table has no id) is [id]. */
private fun byKey(table: String, id: String): (JsonObject) -> Boolean {
    val key = keyOf(table) ?: "user_id"
    return { it.str(key) == id }
}

fun Route.adminRoutes() = route("/admin") {
    post("/reset") {
        call.requireService()
        Db.load()
        Auth.reset()
        Rooms.reset()
        Settings.confirmEmail = Settings.confirmEmailDefault
        call.respond(HttpStatusCode.NoContent)
    }

    get("/outbox") {
        call.requireService()
        call.respondJson(JsonArray(Auth.outbox.toList()))
    }

    post("/settings") {
        call.requireService()
        call.bodyObject()["confirm_email"]?.let { Settings.confirmEmail = it.jsonPrimitive.boolean }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/tables/{table}") {
        call.requireService()
        call.respondJson(Db.insert(call.parameters["table"]!!, call.bodyObject()), HttpStatusCode.Created)
    }

    patch("/tables/{table}/{id}") {
        call.requireService()
        val table = call.parameters["table"]!!
        val row = Db.update(table, call.bodyObject(), byKey(table, call.parameters["id"]!!)).firstOrNull()
            ?: throw pgError(HttpStatusCode.NotFound, "PGRST116", "No row ${call.parameters["id"]} in $table")
        call.respondJson(row)
    }

    delete("/tables/{table}/{id}") {
        call.requireService()
        val table = call.parameters["table"]!!
        Db.delete(table, byKey(table, call.parameters["id"]!!))
        call.respond(HttpStatusCode.NoContent)
    }

    // Drops a whole table (until the next reset), so the app meets a backend without it.
    delete("/tables/{table}") {
        call.requireService()
        Db.drop(call.parameters["table"]!!)
        call.respond(HttpStatusCode.NoContent)
    }

    post("/users/{id}/revoke") {
        call.requireService()
        Auth.endSessions(call.parameters["id"]!!)
        call.respond(HttpStatusCode.NoContent)
    }

    post("/rooms/{room}/{action}") {
        call.requireService()
        val room = call.parameters["room"]!!
        val identity = call.bodyObject().str("identity") ?: "customer"
        when (call.parameters["action"]) {
            "join" -> Rooms.join(room, identity)
            "leave" -> Rooms.leave(room, identity)
            else -> throw pgError(HttpStatusCode.NotFound, "404", "Unknown room action")
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
