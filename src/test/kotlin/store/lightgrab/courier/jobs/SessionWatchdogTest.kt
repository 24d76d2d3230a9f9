package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasText
import java.time.Duration
import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 22: every 3 minutes online, the session and courier access are checked again. */
class SessionWatchdogTest : AppTest() {
    @Test
    fun revokedSessionSignsOut() {
        signInToHome()
        Office.call("POST", "/admin/users/${Seed.COURIER}/revoke", "{}")
        advance(Duration.ofMinutes(3))
        waitFor("Your session has ended. Please sign in again.")
    }

    @Test
    fun lostCourierRoleShowsNoAccess() {
        signInToHome()
        Office.call("DELETE", "/admin/tables/user_roles/${Seed.COURIER}")
        advance(Duration.ofMinutes(3))
        waitFor("No courier access yet")
        click("Sign out")
        waitFor("Sign in with your LightGrab courier account.")
    }

    @Test
    fun suspensionIsFollowedBothWays() {
        signInToHome()
        Office.update("courier_accounts", Seed.COURIER, """{"status":"suspended"}""")
        advance(Duration.ofMinutes(3))
        waitFor("Account suspended")
        Office.update("courier_accounts", Seed.COURIER, """{"status":"active"}""")
        // The check that showed the suspension may still be finishing, and its next one then waits 3 minutes more,
        // so the clock moves on until a check finds the courier active again.
        until {
            advance(Duration.ofMinutes(3))
            compose.onAllNodes(hasText("Current delivery")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
