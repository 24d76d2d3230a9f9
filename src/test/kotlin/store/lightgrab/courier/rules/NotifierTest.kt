/*
 * Posts notifications through Notifier under Robolectric. The test checks the channel, small icon,
 * colour and title of a posted one, and that its tap intent opens MainActivity with a delivery
 * deep link when a delivery id is given and with no data when it isn't. It also checks that
 * nothing is posted without the notification permission.
 */
package store.lightgrab.courier.rules

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import store.lightgrab.courier.AppRunner
import store.lightgrab.courier.R
import store.lightgrab.courier.notify.Notifier
import store.lightgrab.courier.ui.MainActivity

@RunWith(AppRunner::class)
class NotifierTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read takes a fresh shadow of the manager and sees what has been posted so
     * far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun showPostsOnItsChannelWithTheBrandLookAndOpensTheDelivery() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier(app).show(Notifier.CH_UPDATES, 7, "Order cancelled", "LG-1001 was cancelled.", "d-1")
        // Both the text and the delivery id are null here, to check the Home intent below.
        Notifier(app).show(Notifier.CH_ASSIGN, 8, "Welcome", null, null)
        val n = posted.getNotification(7)
        assertEquals(Notifier.CH_UPDATES, n.channelId)
        assertEquals(R.drawable.ic_stat_lightgrab, n.smallIcon.resId)
        assertEquals(app.getColor(R.color.lg_forest), n.color)
        assertEquals("Order cancelled", n.extras.getString(Notification.EXTRA_TITLE))
        // The shadow exposes the Intent wrapped by the PendingIntent, so its target and data can
        // be compared.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("lightgrabcourier://delivery/d-1", open.dataString)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val home = shadowOf(posted.getNotification(8).contentIntent).savedIntent
        assertNull(home.data)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
    }

    @Test
    fun withoutNotificationPermissionNothingIsPosted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier(app).show(Notifier.CH_UPDATES, 7, "Order cancelled", null, "d-1")
        assertEquals(0, posted.size())
    }
}
