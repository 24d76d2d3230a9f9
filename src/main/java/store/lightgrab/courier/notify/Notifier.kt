package store.lightgrab.courier.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import store.lightgrab.courier.R
import store.lightgrab.courier.ui.MainActivity

/**
 * Notification channels + a single builder that every notification goes through: a brand-coloured
 * status-bar glyph on a channel the courier can mute in settings.
 */
class Notifier(private val context: Context) {

    /** Safe to call every launch — creating an existing channel is a no-op. */
    fun createChannels() {
        val channels = listOf(
            NotificationChannel(CH_ASSIGN, context.getString(R.string.channel_assignments), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_UPDATES, context.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_TRACKING, context.getString(R.string.channel_tracking), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_CALLS, context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH),
        )
        // Recreating a channel does not change its importance, so the courier's own channel
        // settings are kept.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(channels)
    }

    /** The intent every notification opens — the delivery when there is one, the app otherwise. */
    fun openIntent(deliveryId: String?): PendingIntent {
        val intent = (if (deliveryId != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse("lightgrabcourier://delivery/$deliveryId"), context, MainActivity::class.java)
        } else {
            Intent(context, MainActivity::class.java)
        }).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code comes from the delivery id's hash ("home" when there is none), so each
        // delivery keeps its own PendingIntent. FLAG_UPDATE_CURRENT swaps in the new intent when
        // the same one is issued again.
        return PendingIntent.getActivity(
            context,
            (deliveryId ?: "home").hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Shows [title]/[body] on [channel]. A missing notification permission is a silent no-op
     * rather than an exception.
     */
    fun show(channel: String, id: Int, title: String, body: String?, deliveryId: String?) {
        val granted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Without POST_NOTIFICATIONS nothing is built or posted.
        if (!granted) return

        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_lightgrab)
            .setColor(ContextCompat.getColor(context, R.color.lg_forest)) // brand accent
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openIntent(deliveryId))
            .build()
        // Posting again with the same id replaces the shown notification, as with TRACKING_ID.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    companion object {
        /**
         * The system stores these ids, so renaming one creates a new channel and leaves the old
         * one in settings.
         */
        const val CH_ASSIGN = "assignments"
        const val CH_UPDATES = "updates"
        const val CH_TRACKING = "tracking"
        const val CH_CALLS = "calls"

        /** Fixed id for the tracking notification. */
        const val TRACKING_ID = 4201
    }
}
