/*
 * Drives the availability switch on Home and checks the is_online flag in Office's
 * courier_accounts table. Both tests use dropAccount to remove that row: after sign-in it makes
 * the next change fail, and before sign-in it disables the switch.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 8: the availability switch on Home. */
class AvailabilityTest : AppTest() {
    /**
     * Deletes the courier's courier_accounts row through Office's admin endpoint.
     */
    private fun dropAccount() = Office.call("DELETE", "/admin/tables/courier_accounts/${Seed.COURIER}")

    @Test
    fun switchPutsTheCourierOnlineAndKeepsItWhenTheChangeFails() {
        signInToHome()
        waitFor("You're offline")
        compose.onNode(isToggleable()).performClick()
        waitFor("You're online")
        compose.onNode(isToggleable()).assertIsOn()
        val account = Office.rows("courier_accounts").single { it["user_id"]!!.jsonPrimitive.content == Seed.COURIER }
        // A JSON boolean prints without quotes, so toString gives plain true.
        assertEquals("true", account["is_online"].toString())
        // With the row gone the change fails, and the switch must stay on rather than show a state
        // that was never saved.
        dropAccount()
        compose.onNode(isToggleable()).performClick()
        waitFor("Couldn't change your availability.", substring = true)
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun courierWithoutAnAccountRowCannotSwitch() {
        // Dropping the row before sign-in makes Home disable the switch.
        dropAccount()
        signInToHome()
        waitFor("Office manages courier availability for now.")
        compose.onNode(isToggleable()).assertIsNotEnabled()
    }
}
