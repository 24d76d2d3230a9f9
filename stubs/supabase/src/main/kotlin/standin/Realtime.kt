// Stand-in for Supabase Realtime, used only on this machine: speaks the Phoenix channel protocol
// (vsn 1.0.0, JSON objects) that supabase-kt's realtime client expects, for postgres_changes only.
package standin

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The realtime websocket. Every client message gets a `phx_reply` ok with the same topic and ref
 * (heartbeats, `access_token`, `phx_leave`...). A `phx_join` reply lists the channel's
 * postgres_changes configs, each given an id; a [Change] from [ChangeBus] is then sent to every
 * joined topic with a matching config, carrying the ids of the configs it matches.
 */
fun Route.realtimeRoutes() {
    webSocket("/realtime/v1/websocket") {
        val out = Channel<JsonObject>(Channel.UNLIMITED)
        val nextId = AtomicInteger(1)
        // Topic -> its postgres_changes configs as echoed in the join reply (with "id").
        val joined = ConcurrentHashMap<String, List<JsonObject>>()
        val unsubscribe = ChangeBus.subscribe { change ->
            joined.forEach { (topic, configs) ->
                val ids = configs.filter { it.matches(change) }.map { it.getValue("id") }
                if (ids.isNotEmpty()) out.trySend(message(topic, "postgres_changes", change.payload(ids), JsonNull))
            }
        }
        val writer = launch { for (m in out) send(Frame.Text(m.toString())) }
        try {
            for (frame in incoming) {
                val msg = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                val topic = msg.getValue("topic").jsonPrimitive.content
                val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
                val event = msg.getValue("event").jsonPrimitive.content
                val configs = if (event == "phx_join") {
                    val requested = (payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray
                    requested.orEmpty().map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(nextId.getAndIncrement()))) }
                } else null
                val response = if (configs != null) {
                    buildJsonObject { put("postgres_changes", JsonArray(configs)) }
                } else JsonObject(emptyMap())
                // The reply is queued before the topic starts matching, so no change can overtake it.
                out.trySend(message(topic, "phx_reply", buildJsonObject {
                    put("status", "ok")
                    put("response", response)
                }, msg["ref"] ?: JsonNull))
                when {
                    configs != null -> joined[topic] = configs
                    event == "phx_leave" -> joined.remove(topic)
                }
            }
        } finally {
            unsubscribe()
            writer.cancel()
        }
    }
}

private fun message(topic: String, event: String, payload: JsonObject, ref: JsonElement) = buildJsonObject {
    put("topic", topic)
    put("event", event)
    put("payload", payload)
    put("ref", ref)
}

/**
 * Whether this postgres_changes config (`{event, schema, table?, filter?}`) covers [change]. Only
 * "eq" filters are supported (`column=eq.value`), compared with the new record, or the old one
 * for a DELETE.
 */
private fun JsonObject.matches(change: Change): Boolean {
    fun field(name: String) = this[name]?.jsonPrimitive?.contentOrNull
    if (field("schema") != "public") return false
    if (field("table").let { it != null && it != change.table }) return false
    if (field("event").let { it != "*" && it != change.type }) return false
    val filter = field("filter") ?: return true
    val (column, condition) = filter.split("=", limit = 2).takeIf { it.size == 2 } ?: return false
    if (!condition.startsWith("eq.")) return false
    val row = (if (change.type == "DELETE") change.oldRecord else change.record) ?: return false
    return (row[column] as? JsonPrimitive)?.contentOrNull == condition.removePrefix("eq.")
}

/** The `postgres_changes` payload: `{data: {type, schema, table, commit_timestamp, columns, record, old_record, errors}, ids}`. */
private fun Change.payload(ids: List<JsonElement>) = buildJsonObject {
    putJsonObject("data") {
        put("type", type)
        put("schema", "public")
        put("table", table)
        put("commit_timestamp", commitTimestamp)
        putJsonArray("columns") {
            (record ?: oldRecord).orEmpty().forEach { (name, value) ->
                add(buildJsonObject {
                    put("name", name)
                    put("type", when {
                        value !is JsonPrimitive || value is JsonNull -> "jsonb"
                        value.isString -> "text"
                        value.booleanOrNull != null -> "bool"
                        else -> "numeric"
                    })
                })
            }
        }
        if (type != "DELETE") put("record", record ?: JsonObject(emptyMap()))
        // The client requires an old record on UPDATE and DELETE.
        if (type != "INSERT") put("old_record", oldRecord ?: JsonObject(emptyMap()))
        put("errors", JsonNull)
    }
    put("ids", JsonArray(ids))
}
