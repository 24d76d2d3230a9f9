package store.lightgrab.courier.data

import android.content.Intent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * All courier auth + profile access, expressed as clean suspend functions over the shared
 * Supabase client.
 */
class CourierRepository(private val client: SupabaseClient) {

    /** Emits on every login/logout/token refresh. */
    val sessionStatus: StateFlow<SessionStatus> get() = client.auth.sessionStatus

    /** Suspends until the SDK has restored (or definitively not restored) the persisted session. */
    suspend fun awaitInitialization() = client.auth.awaitInitialization()

    /** Id of the signed-in user, or null when nobody is signed in. */
    fun currentUserId(): String? = client.auth.currentUserOrNull()?.id

    /** Hands any lightgrabcourier:// deep link to the SDK. */
    fun handleDeeplink(intent: Intent) = client.handleDeeplinks(intent)

    suspend fun signIn(email: String, password: String) {
        client.auth.signInWith(Email) {
            // The email is trimmed but the password is not, so any spaces in a password are kept.
            this.email = email.trim()
            this.password = password
        }
    }

    /**
     * Registers a courier account and returns whether it is immediately usable. `true` means a
     * session is now live; `false` means the account was created but the user has to confirm
     * their email and then sign in.
     */
    suspend fun signUp(form: SignUpForm): Boolean {
        client.auth.signUpWith(Email, redirectUrl = "lightgrabcourier://reset-password") {
            email = form.email.trim()
            password = form.password
            data = buildJsonObject {
                put("full_name", form.fullName.trim())
                // Falls back to the trimmed raw input when normalizePhone returns null.
                put("phone", SignUpRules.normalizePhone(form.phone) ?: form.phone.trim())
                // Marks the account as created from this app; read back by signedUpInCourierApp().
                put("lightgrab_courier_signup", true)
            }
        }
        // When email confirmation is required, sign-up creates the user without starting a
        // session, so a null session means false.
        return client.auth.currentSessionOrNull() != null
    }

    /**
     * True if the signed-in account applied to be a courier from this app (the sign-up metadata
     * flag). A missing or non-boolean flag counts as false.
     */
    fun signedUpInCourierApp(): Boolean =
        (client.auth.currentUserOrNull()?.userMetadata
            ?.get("lightgrab_courier_signup") as? JsonPrimitive)?.booleanOrNull == true

    /** Asks the server (courier_self_register RPC) to make the signed-in account a courier. */
    suspend fun selfRegisterAsCourier() {
        client.postgrest.rpc("courier_self_register")
    }

    suspend fun sendPasswordReset(email: String) {
        client.auth.resetPasswordForEmail(email.trim(), redirectUrl = "lightgrabcourier://reset-password")
    }

    /**
     * Sets a new password for the current session (the recovery session after [handleDeeplink]).
     * Only the password is sent.
     */
    suspend fun setNewPassword(password: String) {
        client.auth.updateUser { this.password = password }
    }

    suspend fun signOut() {
        // Sign out on the server first, then clear the local session regardless of whether that
        // succeeded, so the client always ends up signed out.
        runCatching { client.auth.signOut() }
        runCatching { client.auth.clearSession() }
    }

    /**
     * Asks the server to re-validate the persisted session rather than trusting the cached one.
     * Returns true ONLY if the session is genuinely valid; false covers both a dead session and a
     * transient failure.
     */
    suspend fun revalidateSession(): Boolean =
        runCatching { client.auth.retrieveUserForCurrentSession(updateSession = true); true }
            .getOrDefault(false)

    /**
     * Resolves the current session into a verdicted lookup. Two independent questions:
     *   • Is this user a courier? — the server-side has_role RPC.
     *   • Who are they? — the profile/account rows, which feed ONLY display, never the gate.
     */
    suspend fun loadCourier(): CourierLookup {
        // Having nobody signed in is reported as NotACourier rather than as an error.
        val user = client.auth.currentUserOrNull() ?: return CourierLookup.NotACourier

        val has = client.postgrest.rpc(
            "has_role",
            buildJsonObject {
                // These keys must match the has_role argument names exactly, including the leading
                // underscores.
                put("_user_id", user.id)
                put("_role", "courier")
            },
        ).data.trim()
        // The RPC body may be a bare `true` or other JSON text. Anything that does not parse to a
        // boolean true, including an empty body, counts as not a courier.
        val isCourier = has == "true" || runCatching {
            Json.parseToJsonElement(has).jsonPrimitive.booleanOrNull
        }.getOrNull() == true
        // The role gate runs before any profile or account reads, so those rows can never grant or
        // deny access.
        if (!isCourier) return CourierLookup.NotACourier

        // A failed read or a missing row yields null here instead of throwing. The name then falls
        // back to the sign-up metadata "full_name".
        val profile = runCatching {
            client.from("profiles").select(Columns.ALL) {
                filter { eq("id", user.id) }
                limit(1)
            }.decodeList<Profile>().firstOrNull()
        }.getOrNull()

        // A courier with no courier_accounts row, or whose read fails, is still Found, with a null
        // account.
        val account = runCatching {
            client.from("courier_accounts").select(Columns.ALL) {
                filter { eq("user_id", user.id) }
                limit(1)
            }.decodeList<CourierAccount>().firstOrNull()
        }.getOrNull()

        return CourierLookup.Found(
            Courier(
                userId = user.id,
                email = user.email,
                fullName = profile?.fullName ?: user.userMetadata?.get("full_name")?.jsonPrimitive?.content,
                phone = profile?.phone ?: user.phone?.takeIf { it.isNotBlank() },
                emailConfirmed = user.emailConfirmedAt != null,
                account = account,
            ),
        )
    }

    suspend fun setOnline(online: Boolean) {
        client.postgrest.rpc("courier_set_online", buildJsonObject { put("p_online", online) })
    }
}
