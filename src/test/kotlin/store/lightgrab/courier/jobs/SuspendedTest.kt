/*
 * Covers the account gate after sign-in. A suspended courier gets a screen whose support button
 * starts an ACTION_SENDTO activity and whose sign-out returns to Sign in. With user_roles dropped,
 * the account fails to load until the data is reset and Try again is pressed.
 */
package store.lightgrab.courier.jobs

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office

/** Job 6: a suspended account, and an account that can't be loaded. */
class SuspendedTest : AppTest() {
    @Test
    fun suspendedCourierCanContactSupportAndSignOut() {
        signIn("suspended@lightgrab.test", "suspended-pass-1")
        waitFor("Account suspended")
        click("Contact support")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        click("Sign out")
        waitFor("Sign in with your LightGrab courier account.")
    }

    @Test
    fun loadErrorRetriesToHome() {
        Office.call("DELETE", "/admin/tables/user_roles")
        signIn()
        waitFor("Couldn't load your account")
        // Reset reloads the data, so user_roles exists again before the retry.
        Office.reset()
        click("Try again")
        waitFor("Current delivery")
    }
}
