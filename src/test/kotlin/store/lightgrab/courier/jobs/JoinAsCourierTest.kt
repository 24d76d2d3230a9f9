/*
 * Walks a customer account through Join as a courier: refused offline, refused while
 * courier_accounts is missing, then accepted once Office is reset.
 */
package store.lightgrab.courier.jobs

import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office

/** Job 5: a signed-in account without the courier role joins as a courier. */
class JoinAsCourierTest : AppTest() {
    @Test
    fun customerJoinsAsACourier() {
        signIn("customer@lightgrab.test", "customer-pass-1")
        waitFor("No courier access yet")
        // Offline, the join fails with a connection message before reaching the backend.
        setOnline(false)
        click("Join as a courier")
        waitFor("You're offline. Connect to the internet and try again.")
        setOnline(true)
        Office.call("DELETE", "/admin/tables/courier_accounts")
        click("Join as a courier")
        waitFor("Courier sign-up isn't switched on", substring = true)
        // Restores Office's seeded tables so the third attempt can succeed.
        Office.reset()
        click("Join as a courier")
        waitFor("Current delivery")
    }
}
