package store.lightgrab.courier.jobs

import io.github.jan.supabase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Seed
import store.lightgrab.courier.data.SupabaseProvider

/** Job 1: start — the Sign in screen without a saved session, the courier's Home with one. */
class StartTest : AppTest() {
    @Test
    fun savedSessionIsRestoredOnRestart() {
        launch()
        waitFor("Sign in with your LightGrab courier account.")
        signInToHome()
        scenario!!.close()
        launch()
        waitFor("Current delivery")
        // A new client, as a restarted process builds, reads the session back from the private prefs.
        val restarted = SupabaseProvider.create(app).auth
        compose.waitUntil(10_000) { restarted.currentUserOrNull() != null }
        assertEquals(Seed.COURIER, restarted.currentUserOrNull()?.id)
    }
}
