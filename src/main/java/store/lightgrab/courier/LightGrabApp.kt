/*
 * Builds the app's shared services once in onCreate and publishes them through the companion's
 * instance, so other code can reach them via LightGrabApp.instance. ConnectivityObserver and
 * Notifier are always created. The five repositories and CallManager share one client from
 * SupabaseProvider.create, so callers must treat them as nullable.
 */
package store.lightgrab.courier

import android.app.Application
import java.io.File
import org.osmdroid.config.Configuration
import store.lightgrab.courier.call.CallManager
import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.core.ConnectivityObserver
import store.lightgrab.courier.data.CallRepository
import store.lightgrab.courier.data.CourierRepository
import store.lightgrab.courier.data.DeliveryRepository
import store.lightgrab.courier.data.EarningsRepository
import store.lightgrab.courier.data.NotificationsRepository
import store.lightgrab.courier.data.SupabaseProvider
import store.lightgrab.courier.notify.Notifier

/**
 * Application entry point. Initializes osmdroid's map configuration, the
 * shared Supabase client, and the repositories/services that depend on it.
 */
class LightGrabApp : Application() {

    lateinit var connectivity: ConnectivityObserver
        private set
    lateinit var notifier: Notifier
        private set

    // Repositories/services stay null unless AppConfig.isBackendConfigured.
    var courierRepository: CourierRepository? = null
        private set
    var deliveryRepository: DeliveryRepository? = null
        private set
    var earningsRepository: EarningsRepository? = null
        private set
    var notificationsRepository: NotificationsRepository? = null
        private set
    var callRepository: CallRepository? = null
        private set
    var callManager: CallManager? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so that instance is valid for the rest of startup.
        instance = this

        // osmdroid: set the user agent, and keep the tile cache inside app storage.
        Configuration.getInstance().userAgentValue = "$packageName/1.0.0"
        Configuration.getInstance().osmdroidBasePath = cacheDir
        Configuration.getInstance().osmdroidTileCache = File(cacheDir, "tiles")

        connectivity = ConnectivityObserver(this)
        // Creating the channels at startup means they exist before any notification is posted.
        notifier = Notifier(this).also { it.createChannels() }

        if (AppConfig.isBackendConfigured) {
            val client = SupabaseProvider.create(this)
            courierRepository = CourierRepository(client)
            deliveryRepository = DeliveryRepository(client)
            earningsRepository = EarningsRepository(client)
            notificationsRepository = NotificationsRepository(client)
            val calls = CallRepository(client)
            // CallManager gets the same CallRepository object that is exposed as callRepository,
            // so both use one instance.
            callManager = CallManager(this, calls)
            callRepository = calls
        }
    }

    companion object {
        /**
         * Reading this before Application.onCreate has run throws
         * UninitializedPropertyAccessException, because it is lateinit.
         */
        lateinit var instance: LightGrabApp
            private set
    }
}
