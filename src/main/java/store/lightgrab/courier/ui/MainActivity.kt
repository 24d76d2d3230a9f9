package store.lightgrab.courier.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.splashscreen.installSplashScreen
import kotlinx.coroutines.flow.MutableStateFlow
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.ui.session.Gate
import store.lightgrab.courier.ui.session.SessionViewModel
import store.lightgrab.courier.ui.theme.LightGrabTheme

/**
 * Single activity. Hosts the Compose tree and turns `lightgrabcourier://` deep links into
 * navigation.
 */
class MainActivity : ComponentActivity() {

    private val session: SessionViewModel by viewModels()

    /** The delivery a `lightgrabcourier://delivery/{id}` link asked to open; null when there isn't one. */
    private val pendingDelivery = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The splash stays up while the session gate is still Loading.
        splash.setKeepOnScreenCondition { session.gate.value is Gate.Loading }
        enableEdgeToEdge()
        // This handles only the launching link. Links sent to the running activity arrive through
        // onNewIntent.
        handleIntent(intent)

        setContent {
            LightGrabTheme {
                Root(session = session, pendingDelivery = pendingDelivery)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP or CLEAR_TOP, links reach the existing instance here rather than a new
        // activity.
        handleIntent(intent)
    }

    /**
     * `lightgrabcourier://delivery/{id}` → remembers the delivery to open.
     *
     * `lightgrabcourier://reset-password` → the password-recovery screen, and the link is handed to
     * the repository.
     */
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Links with any other scheme are ignored.
        if (data.scheme != "lightgrabcourier") return
        when (data.host) {
            "reset-password" -> {
                // Only recovery links, or links without any type, open the recovery screen. The type
                // may sit in the fragment or in the query. This runs for both onCreate and onNewIntent.
                val recoveryPayload = listOfNotNull(data.fragment, data.query).joinToString("&")
                // For example, "type=signup" skips the recovery screen, while a payload with no
                // type opens it.
                if (recoveryPayload.contains("type=recovery") || !recoveryPayload.contains("type=")) {
                    session.onRecoveryLink()
                }
                // The repository handles whatever token the link carries.
                val repository = LightGrabApp.instance.courierRepository
                // When the repository is null, the link's token is dropped.
                repository?.handleDeeplink(intent)
            }
            "delivery" -> pendingDelivery.value = data.lastPathSegment
        }
    }
}
