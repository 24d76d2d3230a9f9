/*
 * Runs as a foreground service that sends each location fix to the delivery repository for one
 * courier and one order. start checks permission and launches the service with both ids as extras.
 * onStartCommand stores the ids, shows the ongoing notification and registers one listener with
 * the GPS and network providers. onFix then pushes each fix from an IO scope. Screens watch
 * progress through the companion StateFlows (running, lastError, lastFix) without binding, and
 * stop and onDestroy undo the registration and reset that state.
 */
package store.lightgrab.courier.location

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.R
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.notify.Notifier

/**
 * Foreground service that shares the courier's position with LightGrab Office while a delivery
 * is out. Every fix is posted to `courier_locations` for the current order; [start] with another
 * order retargets the running service.
 */
class LocationTrackingService : Service() {

    /**
     * SupervisorJob keeps one failed push from cancelling the scope and the pushes launched after
     * it; IO suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each start command overwrites these ids and onFix reads them, which is how a retarget takes
     * effect for the next fix.
     */
    private var courierId: String? = null
    private var orderId: String? = null

    /**
     * Lazy, so getSystemService is called after the service has its context rather than during
     * construction.
     */
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * One listener instance serves every provider, so the single removeUpdates call in onDestroy
     * cancels them all.
     */
    private val listener = LocationListener { onFix(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val courier = intent?.getStringExtra(EXTRA_COURIER_ID)
        val order = intent?.getStringExtra(EXTRA_ORDER_ID)
        // Without both ids there is nothing to share, so the service stops and asks not to be
        // restarted.
        if (courier == null || order == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        courierId = courier
        orderId = order

        // This is built and posted on every start command, because a service launched through
        // startForegroundService must call startForeground soon after, or the system ends it.
        val notification = NotificationCompat.Builder(this, Notifier.CH_TRACKING)
            .setSmallIcon(R.drawable.ic_stat_lightgrab)
            .setContentTitle("Sharing your location")
            .setContentText("LightGrab Office can follow this delivery.")
            .setOngoing(true)
            .setContentIntent(LightGrabApp.instance.notifier.openIntent(order))
            .build()
        // ServiceCompat passes the location type on API 29+ only.
        ServiceCompat.startForeground(
            this,
            Notifier.TRACKING_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )

        // Providers the device lacks are skipped. Updates come at most every 10 s and only after
        // 10 m of movement, and they are delivered on the main looper.
        try {
            // Requesting again with the same listener replaces the earlier request, so a retarget
            // doesn't double the updates.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { it in locationManager.allProviders }
                .forEach { locationManager.requestLocationUpdates(it, 10_000L, 10f, listener, Looper.getMainLooper()) }
            _running.value = true
            // Sharing runs again, so an earlier reason it couldn't is no longer true.
            _lastError.value = null
        } catch (e: SecurityException) {
            // Permission can be revoked after start checked it; the courier then sees
            // NO_PERMISSION and the service stops.
            _lastError.value = NO_PERMISSION
            stopSelf()
        }
        // Redelivered after a restart so the service keeps the same courier and order.
        return START_REDELIVER_INTENT
    }

    private fun onFix(fix: Location) {
        // The fix is published before the checks below, so the UI sees it even when it can't be
        // pushed.
        _lastFix.value = fix
        // If either id or the repository is missing, the fix is only kept locally.
        val courier = courierId ?: return
        val order = orderId ?: return
        val repo = LightGrabApp.instance.deliveryRepository ?: return
        // Each fix gets its own coroutine, so pushes run concurrently and may finish out of order.
        scope.launch {
            try {
                repo.pushLocation(
                    courier,
                    order,
                    fix.latitude,
                    fix.longitude,
                    if (fix.hasAccuracy()) fix.accuracy else null,
                    if (fix.hasBearing()) fix.bearing else null,
                    if (fix.hasSpeed()) fix.speed else null,
                )
                // A successful push clears any earlier push error.
                _lastError.value = null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the push, instead of showing up as a
                // sharing failure.
                throw e
            } catch (e: Exception) {
                _lastError.value = "Couldn't share your location. " + e.friendlyMessage()
            }
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(listener)
        // Cancels any pushes still in flight.
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_COURIER_ID = "courier_id"
        private const val EXTRA_ORDER_ID = "order_id"
        private const val NO_PERMISSION = "Allow location access so LightGrab Office can follow your delivery."

        /**
         * Companion state lasts as long as the process, so screens can read it before any service
         * instance exists and after one is destroyed.
         */
        private val _running = MutableStateFlow(false)
        /** True while location is being shared. */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        private val _lastError = MutableStateFlow<String?>(null)
        /** Why sharing isn't working, courier-facing; null while it is. */
        val lastError: StateFlow<String?> = _lastError.asStateFlow()

        private val _lastFix = MutableStateFlow<Location?>(null)
        /** The last fix taken; null when not sharing. */
        val lastFix: StateFlow<Location?> = _lastFix.asStateFlow()

        /** Starts sharing for [orderId], or retargets a running service to it. */
        fun start(context: Context, courierId: String, orderId: String) {
            // Either the fine or the coarse permission is enough to start.
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (!granted) {
                // Nothing is started; the error alone tells the UI why.
                _lastError.value = NO_PERMISSION
                return
            }
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationTrackingService::class.java)
                    .putExtra(EXTRA_COURIER_ID, courierId)
                    .putExtra(EXTRA_ORDER_ID, orderId),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
            // The state is reset here at once rather than waiting for onDestroy, which doesn't
            // clear lastFix.
            _running.value = false
            _lastFix.value = null
            NotificationManagerCompat.from(context).cancel(Notifier.TRACKING_ID)
        }
    }
}
