// Stand-in for the LightGrab Supabase backend, for running the app on this machine: a small Ktor
// server speaking the Auth, PostgREST, Edge Functions and Realtime wire formats that supabase-kt
// uses, over in-memory tables loaded from seed.json. Used only on this machine.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Settings, from the environment (see the shared notes); [confirmEmail] can be flipped by admin. */
object Settings {
    val port = env("STANDIN_PORT")?.toInt() ?: 54321
    val anonKey = env("STANDIN_ANON_KEY") ?: "standin-anon-key"
    val serviceKey = env("STANDIN_SERVICE_KEY") ?: "standin-service-key"
    val seedPath = env("STANDIN_SEED") ?: "stubs/supabase/seed.json"
    val jwtSecret = env("STANDIN_JWT_SECRET") ?: "standin-jwt-secret"
    /** Lifetime of access tokens, in seconds. */
    val tokenTtl = env("STANDIN_TOKEN_TTL")?.toLong() ?: 3600L
    val confirmEmailDefault = env("STANDIN_CONFIRM_EMAIL")?.toBoolean() ?: true
    @Volatile var confirmEmail = confirmEmailDefault

    private fun env(name: String) = System.getenv(name)?.takeIf { it.isNotBlank() }
}

fun main() {
    Db.load()
    embeddedServer(CIO, port = Settings.port, host = "127.0.0.1") {
        install(WebSockets)
        // Errors thrown as ApiError anywhere in a handler become their JSON answer.
        intercept(ApplicationCallPipeline.Plugins) {
            try {
                proceed()
            } catch (e: ApiError) {
                call.respondJson(e.body, e.status)
            }
        }
        routing {
            authRoutes()
            restRoutes()
            functionRoutes()
            adminRoutes()
            realtimeRoutes()
            livekitRoutes()
        }
    }.start(wait = true)
}

/** An error answer: [body] is sent as JSON with [status]. */
class ApiError(val status: HttpStatusCode, val body: JsonObject) : Exception(body.toString())

/** A PostgREST-shaped error `{code, details, hint, message}`. */
fun pgError(status: HttpStatusCode, code: String, message: String, details: String? = null, hint: String? = null) =
    ApiError(status, buildJsonObject {
        put("code", code)
        put("details", details)
        put("hint", hint)
        put("message", message)
    })

suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** The request body as JSON, or null when it is empty. */
suspend fun ApplicationCall.bodyJson(): JsonElement? =
    receiveText().takeIf { it.isNotBlank() }?.let {
        runCatching { Json.parseToJsonElement(it) }
            .getOrElse { throw pgError(HttpStatusCode.BadRequest, "PGRST102", "Empty or invalid json") }
    }

suspend fun ApplicationCall.bodyObject(): JsonObject = bodyJson() as? JsonObject ?: JsonObject(emptyMap())

/** The Bearer token of the request, if any. */
fun ApplicationCall.bearer(): String? =
    request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso(instant: Instant): String = timestamp.format(instant)

fun now(): String = iso(Instant.now())

fun newId(): String = UUID.randomUUID().toString()

/** Text of a JSON value (null for JSON null or a non-primitive). */
val JsonElement?.text: String? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

fun JsonObject.str(key: String): String? = this[key].text

/** A copy of this object with [patch]'s keys set. */
fun JsonObject.merged(patch: Map<String, JsonElement>) = JsonObject(LinkedHashMap(this).apply { putAll(patch) })
