/*
 * Reports a delivery problem through the app against the Office backend. A send with no details is
 * refused. A send with a reason and a padded note then stores one delivery_issues row with the
 * note trimmed. Once that table is dropped, the app shows a setup message. An idling resource,
 * registered before and unregistered after each test, lays out any pending Compose roots in the
 * newest dialog whenever the test waits for idle.
 */
package store.lightgrab.courier.jobs

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed

/** Job 13: report a problem with a delivery to Office. */
class ReportIssueTest : AppTest() {
    /**
     * Robolectric never draws, so the layout work that Android finishes on drawing the report dialog's text field is
     * finished here, each time the test waits for the app to settle.
     */
    private val dialogLayout = object : IdlingResource {
        override fun getName() = "report dialog layout"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            // Lists a view and all its descendants, depth first, so Compose roots nested anywhere
            // under the dialog's decor view are reached.
            fun roots(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
            ShadowDialog.getLatestDialog()?.window?.decorView?.let(::roots)
                ?.forEach { if (it is ViewRootForTest && it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
            return true
        }
    }

    @Before
    fun finishDialogLayout() {
        IdlingRegistry.getInstance().register(dialogLayout)
    }

    @After
    fun stopFinishingDialogLayout() {
        // The registry is global, so a resource left registered here would keep running in later
        // test classes.
        IdlingRegistry.getInstance().unregister(dialogLayout)
    }

    @Test
    fun reportsAnIssueOnlyWithWhatOfficeNeeds() {
        signInToHome()
        open("lightgrabcourier://delivery/${Seed.OUT_ORDER}")
        click("Report a problem")
        click("Other delivery issue")
        click("Send")
        waitFor("Please describe the issue.")
        click("Report a problem")
        click("Incorrect address")
        type("Details", " Gate locked ")
        click("Send")
        waitFor("Issue reported to LightGrab Office")
        // single() fails unless exactly one row exists, so the refused first send must have stored
        // nothing.
        val issue = Office.rows("delivery_issues").single()
        assertEquals("incorrect_address", issue["reason"]!!.jsonPrimitive.content)
        assertEquals("Gate locked", issue["note"]!!.jsonPrimitive.content)
        Office.call("DELETE", "/admin/tables/delivery_issues")
        click("Report a problem")
        click("Send")
        waitFor("Issue reporting isn't set up on the LightGrab backend yet. Please call Office.")
    }
}
