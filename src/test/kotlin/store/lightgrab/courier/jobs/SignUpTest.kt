/*
 * Runs the sign-up form end to end. The first test expects a name prompt for an empty form, then
 * "Check your email", and Home once the mailed link is opened. The second test turns confirmation
 * off, first hits an existing email, then the offline message, and finally reaches Home directly.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 3: create a courier account from the Sign in screen. */
class SignUpTest : AppTest() {
    /**
     * Must differ from Seed.EMAIL, which the second test uses to run into an account that already
     * exists.
     */
    private val email = "tunde@lightgrab.test"

    private fun fillForm(mail: String = email) {
        type("Full name", "Tunde Bakare")
        type("Phone number", "0803 555 0199")
        type("Email", mail)
        type("Password (8+ characters)", "tunde-pass-1")
        type("Confirm password", "tunde-pass-1")
    }

    @Test
    fun confirmationLinkSignsInAndRegistersTheCourier() {
        launch()
        click("Create a courier account")
        click("Create account")
        waitFor("Enter your full name.")
        fillForm()
        click("Create account")
        waitFor("Check your email")
        open(Office.mailLink(email))
        waitFor("Current delivery")
        waitFor("Tunde Bakare")
        // The phone went out in its international form.
        assertTrue(Office.rows("profiles").any { it.toString().contains("\"+2348035550199\"") })
    }

    @Test
    fun withoutConfirmationSignUpGivesALiveSession() {
        // The setting lasts until the next /admin/reset, which puts confirmEmail back to its
        // default.
        Office.call("POST", "/admin/settings", """{"confirm_email":false}""")
        launch()
        click("Create a courier account")
        fillForm(Seed.EMAIL)
        click("Create account")
        // The substring match is used because the full message goes on to suggest signing in or
        // resetting the password.
        waitFor("There's already an account with this email", substring = true)
        // Only the email field's text is replaced; the other fields keep what fillForm typed.
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement(email)
        setOnline(false)
        click("Create account")
        waitFor("You're offline. Connect to the internet to create your account.")
        setOnline(true)
        click("Create account")
        waitFor("Current delivery")
    }
}
