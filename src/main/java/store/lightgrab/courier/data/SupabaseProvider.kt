package store.lightgrab.courier.data

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import store.lightgrab.courier.core.AppConfig

/**
 * Builds the Supabase client with auth + postgrest + realtime + functions.
 * autoLoadFromStorage restores a previous session on launch;
 * alwaysAutoRefresh keeps it alive.
 *
 * The deep link scheme/host is used for the password-reset redirect.
 */
object SupabaseProvider {
    /**
     * Each call builds a separate client with its own session state.
     */
    fun create(context: Context): SupabaseClient = createSupabaseClient(
        supabaseUrl = AppConfig.supabaseUrl,
        supabaseKey = AppConfig.supabaseKey
    ) {
        install(Auth) {
            // The application context keeps any Activity from being held by the long-lived session
            // manager.
            sessionManager = SecureSessionManager(context.applicationContext)
            autoLoadFromStorage = true
            alwaysAutoRefresh = true
            scheme = "lightgrabcourier"
            host = "reset-password"
        }
        install(Postgrest)
        install(Realtime)
        install(Functions)
    }
}
