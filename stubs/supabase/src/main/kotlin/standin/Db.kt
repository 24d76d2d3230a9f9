// Stand-in for the LightGrab database, used only on this machine: in-memory tables of JSON rows
// and the auth users, loaded from seed.json, with every write announced on the ChangeBus.
package standin

import io.ktor.http.HttpStatusCode
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/** One inserted, updated or deleted row. [type] is INSERT, UPDATE or DELETE. */
data class Change(
    val type: String,
    val table: String,
    val record: JsonObject?,
    val oldRecord: JsonObject?,
    val commitTimestamp: String,
)

/** Delivers every [Change] to its listeners, in order, on the writing thread. Listeners must not block. */
object ChangeBus {
    private val listeners = CopyOnWriteArrayList<(Change) -> Unit>()

    /** Adds [listener]; the returned function removes it. */
    fun subscribe(listener: (Change) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    fun publish(change: Change) = listeners.forEach { it(change) }
}

/** An auth user (never served through REST). */
@Serializable
class User(
    val id: String,
    var email: String,
    var password: String,
    var phone: String = "",
    @SerialName("user_metadata") var metadata: JsonObject = JsonObject(emptyMap()),
    @SerialName("email_confirmed_at") var emailConfirmedAt: String? = null,
    @SerialName("created_at") val createdAt: String = now(),
    @SerialName("updated_at") var updatedAt: String = createdAt,
    @SerialName("last_sign_in_at") var lastSignInAt: String? = null,
    @SerialName("confirmation_sent_at") var confirmationSentAt: String? = null,
    @SerialName("recovery_sent_at") var recoverySentAt: String? = null,
)

/** The columns of every table; rows always carry all of their table's columns. */
val COLUMNS: Map<String, List<String>> = mapOf(
    "profiles" to "id full_name phone",
    "user_roles" to "user_id role",
    "courier_accounts" to "user_id status is_online photo_url vehicle_type vehicle_plate emergency_contact_name " +
        "emergency_contact_phone updated_at",
    "orders" to "id order_number courier_id customer_id status payment_method payment_status full_address item_count " +
        "total_amount delivery_latitude delivery_longitude created_at updated_at delivered_at",
    "order_items" to "id order_id position name quantity unit is_unavailable",
    "order_status_events" to "id order_id status note created_at",
    "delivery_issues" to "id order_id courier_id reason note created_at",
    "courier_earnings" to "id courier_id order_id amount status reference cycle_start paid_at created_at",
    "courier_notifications" to "id user_id title body kind order_id read_at created_at",
    "courier_locations" to "id courier_id order_id latitude longitude accuracy heading speed created_at",
    "delivery_calls" to "id order_id courier_id caller status room created_at",
).mapValues { it.value.split(" ") }

/** The primary key column of [table], or null when it has none of its own (user_roles). */
fun keyOf(table: String): String? = when {
    "id" in COLUMNS.getValue(table) -> "id"
    table == "courier_accounts" -> "user_id"
    else -> null
}

@Serializable
private class Seed(val users: List<User>, val tables: Map<String, List<JsonObject>>)

/**
 * The tables present (those named in the seed) and the users. All access is synchronized on this
 * object, and changes are published while holding it, so listeners see them in commit order.
 */
object Db {
    private val users = mutableListOf<User>()
    private val tables = LinkedHashMap<String, MutableList<JsonObject>>()

    /** (Re)loads the seed file; "@now", "@now-2h", "@now+15m", "@now-3d" strings become timestamps. */
    @Synchronized
    fun load() {
        val raw = Json.parseToJsonElement(File(Settings.seedPath).readText())
        val seed = Json.decodeFromJsonElement<Seed>(resolveTimes(raw, Instant.now()))
        users.clear()
        users += seed.users
        tables.clear()
        seed.tables.forEach { (name, rows) -> tables[name] = rows.mapTo(mutableListOf()) { complete(name, it) } }
    }

    @Synchronized
    fun user(id: String): User? = users.firstOrNull { it.id == id }

    @Synchronized
    fun userByEmail(email: String): User? = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    @Synchronized
    fun addUser(user: User) {
        users += user
    }

    /** A snapshot of [table]'s rows. */
    @Synchronized
    fun rows(table: String): List<JsonObject> = table(table).toList()

    fun find(table: String, where: (JsonObject) -> Boolean): JsonObject? = rows(table).firstOrNull(where)

    @Synchronized
    fun insert(table: String, row: JsonObject): JsonObject {
        val rows = table(table)
        val full = complete(table, row)
        keyOf(table)?.let { key ->
            if (rows.any { it[key] == full[key] }) {
                throw pgError(
                    HttpStatusCode.Conflict, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
                    "Key ($key)=(${full.str(key)}) already exists.",
                )
            }
        }
        rows += full
        ChangeBus.publish(Change("INSERT", table, full, null, now()))
        return full
    }

    /** Sets [patch] on every row matching [where] (and updated_at, when the table has it); returns the new rows. */
    @Synchronized
    fun update(table: String, patch: JsonObject, where: (JsonObject) -> Boolean): List<JsonObject> {
        val rows = table(table)
        checkColumns(table, patch)
        val stamp = if ("updated_at" in COLUMNS.getValue(table) && "updated_at" !in patch) {
            mapOf("updated_at" to JsonPrimitive(now()))
        } else emptyMap()
        return rows.indices.filter { where(rows[it]) }.map { i ->
            val old = rows[i]
            rows[i] = old.merged(patch).merged(stamp)
            ChangeBus.publish(Change("UPDATE", table, rows[i], old, now()))
            rows[i]
        }
    }

    /** Deletes the rows matching [where]; returns them. */
    @Synchronized
    fun delete(table: String, where: (JsonObject) -> Boolean): List<JsonObject> {
        val rows = table(table)
        val gone = rows.filter(where)
        rows.removeAll(gone)
        gone.forEach { ChangeBus.publish(Change("DELETE", table, null, it, now())) }
        return gone
    }

    /** Removes a whole table, as if its migration had never been applied. */
    @Synchronized
    fun drop(table: String) {
        table(table)
        tables.remove(table)
    }

    private fun table(name: String) = tables[name] ?: throw missingTable(name)

    private fun missingTable(name: String) =
        pgError(HttpStatusCode.NotFound, "PGRST205", "Could not find the table 'public.$name' in the schema cache")

    private fun checkColumns(table: String, row: JsonObject) {
        val columns = COLUMNS.getValue(table)
        row.keys.firstOrNull { it !in columns }?.let {
            throw pgError(HttpStatusCode.BadRequest, "PGRST204", "Could not find the '$it' column of '$table' in the schema cache")
        }
    }

    /** [row] with every column of [table]: missing ones get their default (id, timestamps, flags) or null. */
    private fun complete(table: String, row: JsonObject): JsonObject {
        val columns = COLUMNS[table] ?: throw missingTable(table)
        checkColumns(table, row)
        val stamp = now()
        return JsonObject(columns.associateWith { column ->
            row[column] ?: when (column) {
                "id" -> JsonPrimitive(newId())
                "created_at", "updated_at" -> JsonPrimitive(stamp)
                "is_online", "is_unavailable" -> JsonPrimitive(false)
                else -> JsonNull
            }
        })
    }
}

private val relativeTime = Regex("@now(?:([+-])(\\d+)([smhd]))?")

/** Replaces "@now[+-]N(s|m|h|d)" strings anywhere in [e] with timestamps relative to [base]. */
private fun resolveTimes(e: JsonElement, base: Instant): JsonElement = when (e) {
    is JsonObject -> JsonObject(e.mapValues { resolveTimes(it.value, base) })
    is JsonArray -> JsonArray(e.map { resolveTimes(it, base) })
    is JsonPrimitive -> relativeTime.matchEntire(e.text ?: "")?.takeIf { e.isString }?.let { m ->
        val (sign, amount, unit) = m.destructured
        val n = (amount.ifEmpty { "0" }).toLong() * (if (sign == "-") -1 else 1)
        val d = when (unit) {
            "s" -> Duration.ofSeconds(n)
            "m" -> Duration.ofMinutes(n)
            "h" -> Duration.ofHours(n)
            else -> Duration.ofDays(n)
        }
        JsonPrimitive(iso(base + d))
    } ?: e
}
