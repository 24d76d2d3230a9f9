package store.lightgrab.courier.data

import android.content.Context
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

/**
 * Keeps the signed-in session as JSON in the app's private preferences, so a restart restores the
 * sign-in. Only this app can read the file.
 */
class SecureSessionManager(context: Context) : SessionManager {

    private val prefs = context.getSharedPreferences("lightgrab_session", Context.MODE_PRIVATE)

    /** Defaults are written too, so every field comes back on load. */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    override suspend fun saveSession(session: UserSession) {
        prefs.edit().putString(KEY, json.encodeToString(UserSession.serializer(), session)).apply()
    }

    /** Throws when nothing is stored; the SDK reads that as "no session". */
    override suspend fun loadSession(): UserSession {
        val stored = prefs.getString(KEY, null) ?: error("No session stored")
        return json.decodeFromString(UserSession.serializer(), stored)
    }

    override suspend fun deleteSession() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "session"
    }
}
