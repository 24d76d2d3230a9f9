/*
 * Checks the Profile tab's details and the intents its support rows start. It then signs out
 * through the confirm dialog and checks that the location tracking service is stopped.
 */
package store.lightgrab.courier.jobs

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Seed
import store.lightgrab.courier.location.LocationTrackingService

/** Job 19: the Profile tab. */
class ProfileTest : AppTest() {
    /**
     * Scrolls the row into view, taps it, and returns the activity Robolectric recorded, or null.
     */
    private fun tap(text: String): Intent? {
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun showsDetailsOpensSettingsAndSupportAndSignsOut() {
        signInToHome()
        click("Profile")
        listOf("+2348031234567", Seed.EMAIL, "Active", "motorcycle · LAG-234-KJ", "Chidi Okafor · +2348059876543")
            .forEach { waitFor(it) }
        // Clears earlier launches so each tap reads back only its own intent.
        shadowOf(app).clearNextStartedActivities()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap("Notification settings")!!.action)
        assertEquals("tel:+2342015550100", tap("Call LightGrab Office")!!.dataString)
        assertEquals("mailto:support@lightgrab.store", tap("Email support@lightgrab.store")!!.dataString)
        // Drains stopped services recorded before sign-out, so the next one read comes from
        // signing out.
        while (shadowOf(app).nextStoppedService != null) Unit
        tap("Sign out")
        // The dialog has its own Sign out button. Requiring a dialog ancestor picks it over the
        // Profile row.
        compose.onNode(hasText("Sign out") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor("Sign in with your LightGrab courier account.")
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
