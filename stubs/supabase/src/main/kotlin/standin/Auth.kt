// Stand-in for Supabase Auth (GoTrue), used only on this machine: email + password accounts,
// HS256 JWT sessions with refresh tokens, confirmation/recovery mails kept in an outbox.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Sessions, refresh tokens, one-time mail links and the outbox. */
object Auth {
    /** Session id -> user id. A session lives until sign-out or revocation. */
    private val sessions = ConcurrentHashMap<String, String>()
    /** Refresh token -> session id. Older refresh tokens of a live session keep working. */
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** One-time mail link token -> (user id, type). */
    private val links = ConcurrentHashMap<String, Pair<String, String>>()
    /** Sent mails: {to, kind, subject, link}. */
    val outbox = CopyOnWriteArrayList<JsonObject>()

    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val random = SecureRandom()

    fun reset() {
        sessions.clear()
        refreshTokens.clear()
        links.clear()
        outbox.clear()
    }

    /** Starts a session for [user]; returns the session JSON as GoTrue sends it. */
    fun startSession(user: User): JsonObject {
        val sessionId = newId()
        sessions[sessionId] = user.id
        user.lastSignInAt = now()
        return sessionJson(user, sessionId)
    }

    private fun sessionJson(user: User, sessionId: String): JsonObject {
        val refresh = randomToken()
        refreshTokens[refresh] = sessionId
        val exp = Instant.now().epochSecond + Settings.tokenTtl
        return buildJsonObject {
            put("access_token", accessToken(user, sessionId, exp))
            put("token_type", "bearer")
            put("expires_in", Settings.tokenTtl)
            put("expires_at", exp)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    /** Trades a refresh token of a live session for a fresh access token. */
    fun refresh(token: String): JsonObject {
        val sessionId = refreshTokens[token]
        val user = sessionId?.let { sessions[it] }?.let(Db::user)
            ?: throw authError(HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return sessionJson(user, sessionId)
    }

    /** Ends sessions of [userId]: all of them, or all but / only [sessionId]. */
    fun endSessions(userId: String, sessionId: String? = null, keep: Boolean = false) {
        sessions.entries.removeIf { (id, uid) -> uid == userId && (sessionId == null || (id == sessionId) != keep) }
        refreshTokens.values.removeIf { !sessions.containsKey(it) }
    }

    private fun accessToken(user: User, sessionId: String, exp: Long): String {
        val payload = buildJsonObject {
            put("aud", "authenticated")
            put("exp", exp)
            put("iat", Instant.now().epochSecond)
            put("sub", user.id)
            put("email", user.email)
            put("phone", user.phone)
            put("role", "authenticated")
            put("session_id", sessionId)
            put("is_anonymous", false)
            put("user_metadata", user.metadata)
        }
        val unsigned = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(payload.toString().toByteArray())
        return unsigned + "." + b64.encodeToString(hmac(unsigned))
    }

    /** The claims of a correctly signed JWT (expired or not), or null. */
    fun claims(token: String?): JsonObject? {
        val parts = token?.split(".")?.takeIf { it.size == 3 } ?: return null
        return runCatching {
            val signature = Base64.getUrlDecoder().decode(parts[2])
            if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) return null
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull()
    }

    fun expired(claims: JsonObject): Boolean = claims.getValue("exp").jsonPrimitive.long <= Instant.now().epochSecond

    /** The user and session of a request's token; fails as GoTrue does when it is bad or its session ended. */
    fun sessionOf(call: ApplicationCall): Pair<User, String> {
        val claims = claims(call.bearer())?.takeIf { !expired(it) } ?: throw authError(
            HttpStatusCode.Forbidden, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is invalid or expired",
        )
        val sessionId = claims.str("session_id")
        val user = sessionId?.let { sessions[it] }?.let(Db::user) ?: throw authError(
            HttpStatusCode.Forbidden, "session_not_found", "Session from session_id claim in JWT does not exist",
        )
        return user to sessionId
    }

    /** A one-time link that [verify] turns into a session for [user]. */
    fun mail(call: ApplicationCall, user: User, kind: String, subject: String) {
        val token = randomToken()
        links[token] = user.id to kind
        val redirect = call.request.queryParameters["redirect_to"] ?: "http://${call.request.headers["Host"]}/"
        val link = "http://${call.request.headers["Host"]}/auth/v1/verify?token=$token&type=$kind" +
            "&redirect_to=${redirect.encodeURLParameter()}"
        outbox += buildJsonObject {
            put("to", user.email)
            put("kind", kind)
            put("subject", subject)
            put("link", link)
        }
    }

    /** Uses a mail link token: the URL fragment to redirect with (a session, or an error). */
    fun verify(token: String?, type: String?): String {
        // Link tokens here carry no time limit and stop working only once used or on reset,
        // whereas GoTrue's mail links also expire after a configured time.
        val (userId, kind) = token?.let { links[it] }?.takeIf { it.second == type }
            ?: return "error=access_denied&error_code=otp_expired&error_description=Email+link+is+invalid+or+has+expired"
        links.remove(token)
        val user = Db.user(userId) ?: return "error=access_denied&error_code=user_not_found&error_description=User+not+found"
        if (kind == "signup" && user.emailConfirmedAt == null) user.emailConfirmedAt = now()
        val s = startSession(user)
        return listOf("access_token", "expires_at", "expires_in", "refresh_token", "token_type")
            .joinToString("&") { "$it=${s.str(it)}" } + "&type=$kind"
    }

    private fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(Settings.jwtSecret.toByteArray(), "HmacSHA256"))
        doFinal(text.toByteArray())
    }

    private fun randomToken(): String = ByteArray(24).also(random::nextBytes).let(b64::encodeToString)
}

/** A GoTrue-shaped error `{code, error_code, msg}`. */
fun authError(status: HttpStatusCode, errorCode: String, msg: String) = ApiError(status, buildJsonObject {
    put("code", status.value)
    put("error_code", errorCode)
    put("msg", msg)
})

/** The user as GoTrue's /user answers it. */
fun userJson(u: User) = buildJsonObject {
    put("id", u.id)
    put("aud", "authenticated")
    put("role", "authenticated")
    put("email", u.email)
    put("phone", u.phone)
    put("email_confirmed_at", u.emailConfirmedAt)
    put("confirmed_at", u.emailConfirmedAt)
    put("confirmation_sent_at", u.confirmationSentAt)
    put("recovery_sent_at", u.recoverySentAt)
    put("last_sign_in_at", u.lastSignInAt)
    putJsonObject("app_metadata") {
        put("provider", "email")
        putJsonArray("providers") { add(JsonPrimitive("email")) }
    }
    put("user_metadata", u.metadata)
    put("identities", JsonArray(emptyList()))
    put("created_at", u.createdAt)
    put("updated_at", u.updatedAt)
    put("is_anonymous", false)
}

private fun checkPassword(password: String?) {
    if ((password ?: "").length < 6) {
        throw ApiError(HttpStatusCode.UnprocessableEntity, buildJsonObject {
            put("code", 422)
            put("error_code", "weak_password")
            put("msg", "Password should be at least 6 characters.")
            putJsonObject("weak_password") { putJsonArray("reasons") { add(JsonPrimitive("length")) } }
        })
    }
}

fun Route.authRoutes() = route("/auth/v1") {
    post("/token") {
        val body = call.bodyObject()
        val session = when (call.request.queryParameters["grant_type"]) {
            "password" -> {
                // Passwords are stored and compared as plain text in this stub, whereas GoTrue
                // stores bcrypt hashes and checks the given password against the hash.
                val user = Db.userByEmail(body.str("email") ?: "")?.takeIf { it.password == body.str("password") }
                    ?: throw authError(HttpStatusCode.BadRequest, "invalid_credentials", "Invalid login credentials")
                if (user.emailConfirmedAt == null) {
                    throw authError(HttpStatusCode.BadRequest, "email_not_confirmed", "Email not confirmed")
                }
                Auth.startSession(user)
            }
            "refresh_token" -> Auth.refresh(body.str("refresh_token") ?: "")
            else -> throw authError(HttpStatusCode.BadRequest, "unsupported_grant_type", "Unsupported grant type")
        }
        call.respondJson(session)
    }

    post("/signup") {
        val body = call.bodyObject()
        val email = body.str("email")?.trim().orEmpty()
        if (!email.contains("@")) throw authError(HttpStatusCode.BadRequest, "validation_failed", "Unable to validate email address: invalid format")
        checkPassword(body.str("password"))
        if (Db.userByEmail(email) != null) throw authError(HttpStatusCode.UnprocessableEntity, "user_already_exists", "User already registered")
        val user = User(
            id = newId(),
            email = email,
            password = body.str("password")!!,
            metadata = body["data"] as? JsonObject ?: JsonObject(emptyMap()),
        )
        Db.addUser(user)
        if (Settings.confirmEmail) {
            user.confirmationSentAt = now()
            Auth.mail(call, user, "signup", "Confirm your signup")
            call.respondJson(userJson(user))
        } else {
            user.emailConfirmedAt = now()
            call.respondJson(Auth.startSession(user))
        }
    }

    post("/recover") {
        Db.userByEmail(call.bodyObject().str("email") ?: "")?.let { user ->
            user.recoverySentAt = now()
            Auth.mail(call, user, "recovery", "Reset your password")
        }
        call.respondJson(JsonObject(emptyMap()))
    }

    get("/verify") {
        val q = call.request.queryParameters
        val fragment = Auth.verify(q["token"], q["type"])
        call.response.header("Location", (q["redirect_to"] ?: "http://${call.request.headers["Host"]}/") + "#" + fragment)
        call.respond(HttpStatusCode.SeeOther)
    }

    get("/user") {
        call.respondJson(userJson(Auth.sessionOf(call).first))
    }

    put("/user") {
        val (user, _) = Auth.sessionOf(call)
        val body = call.bodyObject()
        body.str("password")?.let {
            checkPassword(it)
            user.password = it
        }
        (body["data"] as? JsonObject)?.let { user.metadata = user.metadata.merged(it) }
        user.updatedAt = now()
        call.respondJson(userJson(user))
    }

    post("/logout") {
        val (user, sessionId) = Auth.sessionOf(call)
        when (call.request.queryParameters["scope"]) {
            "local" -> Auth.endSessions(user.id, sessionId)
            "others" -> Auth.endSessions(user.id, sessionId, keep = true)
            else -> Auth.endSessions(user.id)
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
