/*
 * Checks sign-in from a fresh launch: valid credentials reach Home showing the courier's name,
 * while blank fields, a wrong password and being offline each give their own message.
 */
package store.lightgrab.courier.jobs

import org.junit.Test
import store.lightgrab.courier.AppTest

/** Job 2: sign in from the Sign in screen. */
class SignInTest : AppTest() {
    @Test
    fun signsInToTheCourierHome() {
        signIn()
        waitFor("Ada Okafor")
        waitFor("Current delivery")
    }

    @Test
    fun wrongPasswordBlankFieldsAndOfflineGiveTheirMessages() {
        launch()
        waitFor("Sign in with your LightGrab courier account.")
        click("Sign in")
        waitFor("Enter your email and password.")
        type("Email", "courier@lightgrab.test")
        type("Password", "not-the-password")
        click("Sign in")
        waitFor("That email and password don't match a courier account.")
        // The form is still filled here, so the offline message is the only thing that stops this
        // attempt.
        setOnline(false)
        click("Sign in")
        waitFor("You're offline. Connect to the internet to sign in.")
    }
}
