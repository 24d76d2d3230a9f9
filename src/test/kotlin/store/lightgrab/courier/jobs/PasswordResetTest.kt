/*
 * Resets a forgotten password through the mailed link. It checks the empty email message, the
 * minimum length, the confirmation match, and finally signing in to the backend with the new
 * password.
 */
package store.lightgrab.courier.jobs

import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 4: reset a forgotten password through the mailed link. */
class PasswordResetTest : AppTest() {
    @Test
    fun recoveryLinkSetsANewPassword() {
        launch()
        click("Forgot your password?")
        click("Send reset link")
        waitFor("Enter the email address on your courier account.")
        type("Email", Seed.EMAIL)
        click("Send reset link")
        waitFor("a reset link is on its way", substring = true)
        // Opens the link Office recorded as mailed to the seeded address.
        open(Office.mailLink(Seed.EMAIL))
        waitFor("Set a new password")
        type("New password", "new-pw")
        click("Save password")
        // new-pw has 6 characters, below the 8 required.
        waitFor("Use at least 8 characters.")
        // The field then reads new-pw-2026, which the confirmation typed next must match.
        type("New password", "-2026")
        click("Save password")
        waitFor("The passwords don't match.")
        type("Confirm password", "new-pw-2026")
        click("Save password")
        waitFor("Current delivery")
        // Asks the backend for a password token with the new password.
        Office.call("POST", "/auth/v1/token?grant_type=password", """{"email":"${Seed.EMAIL}","password":"new-pw-2026"}""")
    }
}
