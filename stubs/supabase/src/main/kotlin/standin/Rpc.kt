// Stand-in for the LightGrab database functions (PostgREST /rest/v1/rpc), used only on this
// machine: the same rules as the backend's functions, over the in-memory tables.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The one step a courier may take from each status. */
private val NEXT_STATUS = mapOf("courier_assigned" to "out_for_delivery", "out_for_delivery" to "delivered")

/** Runs database function [name] with the JSON body as named arguments; a void function answers 204. */
suspend fun ApplicationCall.respondRpc(name: String) {
    val args = bodyObject()
    val caller = caller()
    val result: JsonElement? = synchronized(Db) {
        // Each known name runs with whatever keys the body holds, and extra keys are ignored.
        // PostgREST instead chooses a function by its parameter names and answers PGRST202 when
        // the body's keys match no function.
        when (name) {
            "has_role" -> JsonPrimitive(
                Db.rows("user_roles").any { it.str("user_id") == args.str("_user_id") && it.str("role") == args.str("_role") },
            )
            "courier_self_register" -> selfRegister(signedIn(caller))
            "courier_set_online" -> {
                val online = args["p_online"]?.jsonPrimitive?.boolean
                    ?: throw pgError(HttpStatusCode.BadRequest, "22004", "p_online must not be null")
                val uid = signedIn(caller)
                val updated = Db.update("courier_accounts", buildJsonObject { put("is_online", online) }) { it.str("user_id") == uid }
                if (updated.isEmpty()) throw pgError(HttpStatusCode.BadRequest, "P0001", "No courier account for this user")
                null
            }
            "set_order_status" -> setOrderStatus(myOrder(caller, args.str("p_order_id")), args.str("p_status"), args.str("p_note"))
            "courier_report_delivery_issue" -> reportIssue(myOrder(caller, args.str("p_order_id")), args.str("p_reason"), args.str("p_note"))
            else -> throw missingFunction(name, args)
        }
    }
    if (result == null) respond(HttpStatusCode.NoContent) else respondJson(result)
}

private fun signedIn(caller: Caller): String =
    caller.uid ?: throw pgError(HttpStatusCode.Unauthorized, "42501", "permission denied: not signed in")

/** Gives the caller the courier role, an active courier account and a profile (from sign-up metadata), where missing. */
private fun selfRegister(uid: String): JsonElement? {
    val user = Db.user(uid) ?: throw pgError(HttpStatusCode.BadRequest, "P0001", "Unknown user")
    if (Db.find("user_roles") { it.str("user_id") == uid && it.str("role") == "courier" } == null) {
        Db.insert("user_roles", buildJsonObject { put("user_id", uid); put("role", "courier") })
    }
    if (Db.find("courier_accounts") { it.str("user_id") == uid } == null) {
        Db.insert("courier_accounts", buildJsonObject { put("user_id", uid); put("status", "active") })
    }
    if (Db.find("profiles") { it.str("id") == uid } == null) {
        Db.insert("profiles", buildJsonObject {
            put("id", uid)
            put("full_name", user.metadata.str("full_name"))
            put("phone", user.metadata.str("phone") ?: user.phone.ifBlank { null })
        })
    }
    return null
}

/** The order [id] if it is assigned to the caller; anything else is a permission error. */
private fun myOrder(caller: Caller, id: String?): JsonObject {
    val uid = signedIn(caller)
    return Db.find("orders") { it.str("id") == id }?.takeIf { it.str("courier_id") == uid }
        ?: throw pgError(HttpStatusCode.Forbidden, "42501", "permission denied for order $id")
}

/** Moves [order] one step along courier_assigned -> out_for_delivery -> delivered, with a timeline event. */
private fun setOrderStatus(order: JsonObject, status: String?, note: String?): JsonElement? {
    val from = order.str("status")
    if (status == null || NEXT_STATUS[from] != status) {
        throw pgError(HttpStatusCode.BadRequest, "P0001", "Cannot change order status from $from to $status")
    }
    val stamp = now()
    Db.update("orders", buildJsonObject {
        put("status", status)
        put("updated_at", stamp)
        if (status == "delivered") put("delivered_at", stamp)
    }) { it.str("id") == order.str("id") }
    Db.insert("order_status_events", buildJsonObject {
        put("order_id", order.str("id"))
        put("status", status)
        put("note", note)
        put("created_at", stamp)
    })
    return null
}

/** Records a delivery issue on an assigned or out-for-delivery order, plus a timeline event. */
private fun reportIssue(order: JsonObject, reason: String?, note: String?): JsonElement? {
    val status = order.str("status")
    if (status !in NEXT_STATUS) {
        throw pgError(HttpStatusCode.BadRequest, "P0001", "Issues can only be reported on an active delivery (order is $status)")
    }
    if (reason.isNullOrBlank()) throw pgError(HttpStatusCode.BadRequest, "P0001", "A reason is required")
    Db.insert("delivery_issues", buildJsonObject {
        put("order_id", order.str("id"))
        put("courier_id", order.str("courier_id"))
        put("reason", reason)
        put("note", note)
    })
    Db.insert("order_status_events", buildJsonObject {
        put("order_id", order.str("id"))
        put("status", status)
        put("note", listOfNotNull(reason, note?.takeIf { it.isNotBlank() }).joinToString(": "))
    })
    return null
}

private fun missingFunction(name: String, args: JsonObject): ApiError {
    val signature = if (args.isEmpty()) "public.$name without parameters" else "public.$name(${args.keys.sorted().joinToString(", ")})"
    return pgError(
        HttpStatusCode.NotFound, "PGRST202", "Could not find the function $signature in the schema cache",
        "Searched for the function public.$name with parameters ${args.keys.sorted().joinToString(", ")} or with a " +
            "single unnamed json/jsonb parameter, but no matches were found in the schema cache.",
    )
}
