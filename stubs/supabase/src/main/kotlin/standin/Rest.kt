// Stand-in for PostgREST, used only on this machine: /rest/v1 table reads and writes with eq/is
// filters, order and limit, checked against the caller's row-level access.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Who is calling: the service role, a signed-in user ([uid]), or nobody (anon key). */
class Caller(val uid: String?, val service: Boolean = false)

/** Resolves the caller from the Bearer token (or apikey); a bad or expired JWT is refused as PostgREST does. */
fun ApplicationCall.caller(): Caller = when (val token = bearer() ?: request.headers["apikey"]) {
    null, Settings.anonKey -> Caller(null)
    Settings.serviceKey -> Caller(null, service = true)
    else -> {
        val claims = Auth.claims(token)
            ?: throw pgError(HttpStatusCode.Unauthorized, "PGRST301", "Invalid JWT: signature verification failed")
        if (Auth.expired(claims)) throw pgError(HttpStatusCode.Unauthorized, "PGRST303", "JWT expired")
        Caller(claims.str("sub"))
    }
}

/** Tables a signed-in courier may write through REST (all others only through RPCs and functions). */
private val WRITABLE = setOf("courier_locations", "courier_notifications")

/** Row-level security: which rows [caller] can see, and so change. */
class Policy(private val caller: Caller) {
    private val myOrders by lazy {
        runCatching { Db.rows("orders") }.getOrDefault(emptyList()).filter { it.str("courier_id") == caller.uid }
    }

    fun allows(table: String, row: JsonObject): Boolean = caller.service || caller.uid != null && when (table) {
        "orders" -> row.str("courier_id") == caller.uid
        "order_items", "order_status_events" -> myOrders.any { it.str("id") == row.str("order_id") }
        "profiles" -> row.str("id") == caller.uid || myOrders.any { it.str("customer_id") == row.str("id") }
        "user_roles", "courier_accounts" -> row.str("user_id") == caller.uid
        "courier_notifications" -> row.str("user_id") == caller.uid
        else -> row.str("courier_id") == caller.uid
    }

    fun checkWrite(table: String) {
        if (!caller.service && table !in WRITABLE) {
            throw pgError(HttpStatusCode.Forbidden, "42501", "permission denied for table $table")
        }
    }
}

/** Whether [row] passes every filter in [params] (`col=eq.x`, `is.null|true|false`). */
private fun matches(row: JsonObject, params: Parameters): Boolean = params.entries().all { (column, conditions) ->
    column in setOf("select", "order", "limit", "columns", "on_conflict") || conditions.all { condition ->
        val op = condition.substringBefore(".")
        val value = condition.substringAfter(".", "")
        val cell = row[column]
        // Only eq and is are handled; neq, gt, in, like, not. and PostgREST's other operators fail
        // here with PGRST100.
        when (op) {
            "eq" -> cell.text != null && same(cell!!, value)
            "is" -> when (value) {
                "null" -> cell.text == null
                else -> (cell as? JsonPrimitive)?.booleanOrNull == value.toBooleanStrictOrNull()
            }
            else -> throw pgError(HttpStatusCode.BadRequest, "PGRST100", "failed to parse filter ($condition)")
        }
    }
}

private fun same(cell: JsonElement, value: String): Boolean {
    val n = (cell as JsonPrimitive).takeIf { !it.isString }?.doubleOrNull
    return if (n != null) n == value.toDoubleOrNull() else cell.text == value
}

/** Filters, orders, pages and projects a select. */
private fun select(rows: List<JsonObject>, params: Parameters): List<JsonObject> {
    var out = rows.filter { matches(it, params) }
    params["order"]?.split(",")?.reversed()?.forEach { term ->
        val parts = term.split(".")
        // A nullsfirst or nullslast modifier is ignored here, unlike PostgREST; nulls stay first
        // on desc and last on asc.
        val desc = parts.getOrNull(1) == "desc"
        out = out.sortedWith { a, b -> compareCells(a[parts[0]], b[parts[0]], desc, nullsFirst = desc) }
    }
    out = params["limit"]?.toInt()?.let(out::take) ?: out
    return project(out, params["select"])
}

private fun compareCells(a: JsonElement?, b: JsonElement?, desc: Boolean, nullsFirst: Boolean): Int {
    val x = a.text
    val y = b.text
    if (x == null || y == null) return if (x == y) 0 else if ((x == null) == nullsFirst) -1 else 1
    val c = (a as JsonPrimitive).let { p -> if (!p.isString) p.doubleOrNull else null }
        ?.let { n -> (b as JsonPrimitive).doubleOrNull?.let { n.compareTo(it) } }
        ?: x.compareTo(y)
    return if (desc) -c else c
}

private fun project(rows: List<JsonObject>, select: String?): List<JsonObject> {
    val columns = select?.split(",")?.map { it.trim() }?.takeIf { "*" !in it } ?: return rows
    // An unknown column gives null here, where PostgREST answers an error; embeds, renames and
    // casts are not parsed.
    return rows.map { row -> JsonObject(columns.associateWith { row[it] ?: JsonNull }) }
}

/** Answers a write: the rows when `Prefer: return=representation`, else nothing. */
private suspend fun ApplicationCall.respondRows(rows: List<JsonObject>, status: HttpStatusCode) {
    if (request.headers.getAll("Prefer").orEmpty().any { "return=representation" in it }) {
        respondJson(JsonArray(project(rows, request.queryParameters["select"])), status)
    } else {
        // A POST without return=representation gets 204 here; PostgREST answers 201 with an empty
        // body.
        respond(HttpStatusCode.NoContent)
    }
}

/** The table named in the path; a missing one fails with PGRST205. */
private fun ApplicationCall.table(): String = parameters["table"]!!.also { Db.rows(it) }

fun Route.restRoutes() = route("/rest/v1") {
    // Only POST is routed; PostgREST also accepts GET for read-only functions.
    post("/rpc/{fn}") {
        call.respondRpc(call.parameters["fn"]!!)
    }

    get("/{table}") {
        val table = call.table()
        val policy = Policy(call.caller())
        val rows = Db.rows(table).filter { policy.allows(table, it) }
        call.respondJson(JsonArray(select(rows, call.request.queryParameters)))
    }

    post("/{table}") {
        val table = call.table()
        val policy = Policy(call.caller())
        policy.checkWrite(table)
        val rows = when (val body = call.bodyJson()) {
            is JsonArray -> body.map { it as JsonObject }
            is JsonObject -> listOf(body)
            else -> throw pgError(HttpStatusCode.BadRequest, "PGRST102", "Empty or invalid json")
        }
        rows.firstOrNull { !policy.allows(table, it) }?.let {
            throw pgError(HttpStatusCode.Forbidden, "42501", "new row violates row-level security policy for table \"$table\"")
        }
        // on_conflict and Prefer resolution are ignored and each row goes to Db.insert, where
        // PostgREST would upsert.
        call.respondRows(rows.map { Db.insert(table, it) }, HttpStatusCode.Created)
    }

    patch("/{table}") {
        val table = call.table()
        val policy = Policy(call.caller())
        policy.checkWrite(table)
        val patch = call.bodyObject()
        val params = call.request.queryParameters
        val updated = Db.update(table, patch) { policy.allows(table, it) && matches(it, params) }
        call.respondRows(updated, HttpStatusCode.OK)
    }

    delete("/{table}") {
        val table = call.table()
        val policy = Policy(call.caller())
        policy.checkWrite(table)
        val params = call.request.queryParameters
        call.respondRows(Db.delete(table) { policy.allows(table, it) && matches(it, params) }, HttpStatusCode.OK)
    }
}
