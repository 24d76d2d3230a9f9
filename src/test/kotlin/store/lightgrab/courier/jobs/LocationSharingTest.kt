/*
 * Checks that an order out for delivery starts location tracking and sends fixes to Office's
 * courier_locations table. Tracking stops once the order is delivered, and nothing starts without
 * location permission. Robolectric only records the service start, so the test builds the service
 * itself and feeds it a simulated GPS fix.
 */
package store.lightgrab.courier.jobs

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Office
import store.lightgrab.courier.Seed
import store.lightgrab.courier.location.LocationTrackingService
import store.lightgrab.courier.notify.Notifier

/** Job 16: location is shared while an order is out for delivery. */
class LocationSharingTest : AppTest() {
    @Test
    fun sharesFixesWhileOutForDeliveryAndStopsOnceDelivered() {
        signInToHome()
        // The seeded out-for-delivery order makes the app request the tracking service after
        // sign-in.
        until { shadowOf(app).peekNextStartedService() != null }
        // The service is built from the recorded intent and given a create and start command,
        // since Robolectric does not run it.
        Robolectric.buildService(LocationTrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor("Location sharing is on while you deliver.")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Its notification must sit on the tracking channel.
        assertEquals(Notifier.CH_TRACKING, notifications.getNotification(Notifier.TRACKING_ID).channelId)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.6; longitude = 3.35 })
        until { Office.rows("courier_locations").isNotEmpty() }
        val row = Office.rows("courier_locations").single()
        // The fix is stored against the courier and the out order, with the simulated coordinates.
        assertEquals(listOf(Seed.COURIER, Seed.OUT_ORDER, "6.6", "3.35"),
            listOf("courier_id", "order_id", "latitude", "longitude").map { row[it]!!.jsonPrimitive.content })
        // Once the order is delivered, the tracking notification and the in-app notice both go
        // away.
        Office.update("orders", Seed.OUT_ORDER, """{"status":"delivered"}""")
        until { notifications.getNotification(Notifier.TRACKING_ID) == null }
        compose.onAllNodes(hasText("Location sharing is on while you deliver.")).assertCountEquals(0)
    }

    @Test
    fun withoutLocationPermissionItDoesNotStart() {
        // With both location permissions denied, Home asks for access and no service start is
        // recorded.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        signInToHome()
        waitFor("Allow location access so LightGrab Office can follow your delivery.")
        assertNull(shadowOf(app).nextStartedService)
    }
}
