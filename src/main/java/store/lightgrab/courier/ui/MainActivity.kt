package store.lightgrab.courier.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.call.CallState
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.location.LocationTrackingService
import store.lightgrab.courier.ui.call.CallScreen
import store.lightgrab.courier.ui.components.OfflineBanner
import store.lightgrab.courier.ui.deliveries.DeliveriesScreen
import store.lightgrab.courier.ui.deliveries.DeliveriesViewModel
import store.lightgrab.courier.ui.detail.DeliveryDetailScreen
import store.lightgrab.courier.ui.detail.DeliveryDetailViewModel
import store.lightgrab.courier.ui.earnings.EarningsScreen
import store.lightgrab.courier.ui.home.HomeScreen
import store.lightgrab.courier.ui.notifications.NotificationsScreen
import store.lightgrab.courier.ui.notifications.NotificationsViewModel
import store.lightgrab.courier.ui.profile.ProfileScreen
import store.lightgrab.courier.ui.profile.openSupport
import store.lightgrab.courier.ui.session.Gate
import store.lightgrab.courier.ui.session.GateMessageScreen
import store.lightgrab.courier.ui.session.LoginScreen
import store.lightgrab.courier.ui.session.ResetPasswordScreen
import store.lightgrab.courier.ui.session.SessionViewModel
import store.lightgrab.courier.ui.session.SignUpScreen
import store.lightgrab.courier.ui.theme.Brand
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
                // The repository handles whatever token the link carries; when the repository is
                // null, the link's token is dropped.
                LightGrabApp.instance.courierRepository?.handleDeeplink(intent)
            }
            "delivery" -> pendingDelivery.value = data.lastPathSegment
        }
    }
}

/**
 * Renders one screen per gate value, so changing the session's gate swaps the whole UI. Busy state
 * and message are passed to the screens that show them.
 */
@Composable
private fun Root(session: SessionViewModel, pendingDelivery: MutableStateFlow<String?>) {
    val gate by session.gate.collectAsState()
    val busy by session.busy.collectAsState()
    val message by session.message.collectAsState()
    val context = LocalContext.current
    // Saveable, so an open sign-up form stays open after rotation or process recreation while
    // signed out.
    var signingUp by rememberSaveable { mutableStateOf(false) }

    // Leaving the signed-out state retires the sign-up form, so a later
    // sign-out lands on the sign-in screen, not a stale create-account view.
    LaunchedEffect(gate) { if (gate !is Gate.SignedOut) signingUp = false }

    when (val g = gate) {
        // An empty full-size box while the session resolves, so no screen flashes before the gate
        // is known.
        Gate.Loading -> Box(Modifier.fillMaxSize())
        Gate.NotConfigured -> GateMessageScreen(
            title = "Not connected to LightGrab",
            body = "This build doesn't have the LightGrab backend address. " +
                "Rebuild it with LIGHTGRAB_SUPABASE_URL and " +
                "LIGHTGRAB_SUPABASE_PUBLISHABLE_KEY set.",
        )
        is Gate.SignedOut -> {
            // Keyed on Unit, so the stop runs once each time the signed-out branch enters
            // composition, not on every recomposition.
            LaunchedEffect(Unit) {
                LocationTrackingService.stop(context)
            }
            // signingUp picks between the two signed-out forms. Each action clears the old message
            // first, so an error from one form doesn't show on the other.
            if (signingUp) {
                SignUpScreen(
                    message = message,
                    busy = busy,
                    onCreate = { form, onSubmitted ->
                        session.clearMessage()
                        session.signUp(form, onSubmitted)
                    },
                    onBack = {
                        session.clearMessage()
                        signingUp = false
                    },
                )
            } else {
                // g.notice carries the signed-out state's notice into the sign-in screen.
                LoginScreen(
                    notice = g.notice,
                    message = message,
                    busy = busy,
                    onSignIn = { email, password ->
                        session.clearMessage()
                        session.signIn(email, password)
                    },
                    onReset = { email, onSent ->
                        session.clearMessage()
                        session.sendReset(email, onSent)
                    },
                    onSignUp = {
                        session.clearMessage()
                        signingUp = true
                    },
                )
            }
        }
        // Shown while the gate asks for a new password, and it submits straight to the session.
        Gate.ResetPassword -> ResetPasswordScreen(
            message = message,
            busy = busy,
            onSave = session::setNewPassword,
        )
        Gate.NotACourier -> {
            // A non-courier account stops any location sharing still running.
            LaunchedEffect(Unit) {
                LocationTrackingService.stop(context)
            }
            GateMessageScreen(
                title = "No courier access yet",
                body = "This account isn't set up as a courier. Join as a " +
                    "courier to start receiving the deliveries LightGrab Office " +
                    "assigns to you.",
                primary = "Join as a courier",
                onPrimary = session::joinAsCourier,
                secondary = "Sign out",
                onSecondary = session::signOut,
                message = message,
                primaryLoading = busy,
            )
        }
        is Gate.Suspended -> {
            // As for signed-out and non-courier accounts, entering this branch stops location
            // sharing once.
            LaunchedEffect(Unit) {
                LocationTrackingService.stop(context)
            }
            // The title includes the courier's account status text as the session reports it.
            GateMessageScreen(
                title = "Account ${g.courier.accountStatus}",
                body = "Your courier account can't receive or manage deliveries " +
                    "right now. Please contact LightGrab Office.",
                primary = "Contact support",
                onPrimary = { openSupport(context, phone = false) },
                secondary = "Sign out",
                onSecondary = session::signOut,
            )
        }
        is Gate.LoadError -> GateMessageScreen(
            title = "Couldn't load your account",
            body = g.message,
            primary = "Try again",
            onPrimary = session::retry,
            secondary = "Sign out",
            onSecondary = session::signOut,
        )
        is Gate.Ready -> CourierApp(g.courier, session, pendingDelivery)
    }
}

/**
 * The signed-in courier's main UI. Everything remembered here lives only while the gate stays
 * Ready, and a change of courier.userId restarts the keyed effects below.
 */
@Composable
private fun CourierApp(
    courier: Courier,
    session: SessionViewModel,
    pendingDelivery: MutableStateFlow<String?>,
) {
    val app = LightGrabApp.instance
    val context = LocalContext.current
    val nav = rememberNavController()
    // Created outside the NavHost, so each is scoped to the Activity and shared by every tab, not
    // recreated per screen.
    val deliveriesVm: DeliveriesViewModel = viewModel()
    val notificationsVm: NotificationsViewModel = viewModel()
    val deliveries by deliveriesVm.state.collectAsState()
    val notifications by notificationsVm.state.collectAsState()
    val online by app.connectivity.online.collectAsState()
    val trackingSharing by LocationTrackingService.running.collectAsState()
    val trackingError by LocationTrackingService.lastError.collectAsState()
    // Without a call manager, a remembered flow that always holds Idle stands in for it, so the
    // call-screen branch below never runs.
    val call by (app.callManager?.state
        ?: remember { MutableStateFlow(CallState.Idle) }).collectAsState()

    val message by session.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Holds the category chosen on Home's view-all and passes it to the Deliveries tab.
    var initialCategory by remember { mutableStateOf<DeliveryCategory?>(null) }
    val pending by pendingDelivery.collectAsState()

    // Keyed on the courier id, so both view models start once per signed-in courier and restart if
    // the id changes.
    LaunchedEffect(courier.userId) {
        deliveriesVm.start(courier.userId)
        notificationsVm.start(courier.userId)
    }

    // On Android 13+ POST_NOTIFICATIONS must be requested at runtime.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Asks for notification permission once each time this UI enters composition, only on API 33
    // and above. The empty result callback ignores the answer.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Location is shared only while a delivery needs it.
    val activeId = deliveries.items
        .firstOrNull { DeliveryWorkflow.needsLocationSharing(it.deliveryStatus) }?.id
    // Location permission is asked for like the notification one, once a delivery needs it; the
    // answer re-runs the effect below, so sharing starts as soon as it is granted.
    var locationAnswered by remember { mutableStateOf(false) }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        locationAnswered = true
    }
    // Keyed on both values, so sharing starts, retargets to a new delivery, or stops when the
    // active id changes or the list first finishes loading.
    LaunchedEffect(activeId, deliveries.loadedOnce, locationAnswered) {
        // Don't act on a not-yet-loaded empty list: that would stop()
        // shared location during a cold start.
        if (!deliveries.loadedOnce) return@LaunchedEffect
        if (activeId != null) {
            if (!locationAnswered && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            LocationTrackingService.start(context, courier.userId, activeId)
        } else {
            LocationTrackingService.stop(context)
        }
    }

    // Listen for incoming calls; skipped when there's no call repository.
    LaunchedEffect(courier.userId) {
        // Returns without listening when there is no call repository.
        val repo = app.callRepository ?: return@LaunchedEffect
        // A ring shows only for a listed order the courier may call about; a stream failure just
        // ends the listening.
        repo.incomingCalls(courier.userId)
            .catch(DeliveryCallErrorHandler())
            .collect(DeliveryCallCollector(deliveriesVm, app))
    }

    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared.
    // A new message meanwhile cancels this run and shows the newer one.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            session.clearMessage()
        }
    }

    // Open a delivery the courier tapped in a notification.
    LaunchedEffect(pending) {
        pending?.let {
            // On a cold start the NavHost may not have set its graph yet; its first entry says it has.
            nav.currentBackStackEntryFlow.first()
            nav.navigate("delivery/$it")
            pendingDelivery.value = null
        }
    }

    // A call takes over the whole screen until it's dismissed.
    if (call !is CallState.Idle) {
        val cm = app.callManager!!
        CallScreen(
            state = call,
            onAccept = { cm.accept() },
            onReject = { cm.reject() },
            onHangUp = { cm.hangUp() },
            onMute = { cm.toggleMute() },
            onDismiss = { cm.dismiss() },
        )
        return
    }

    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The bottom bar shows only on the tab routes themselves. On a delivery detail route no tab
    // matches, so the bar hides.
    val showBar = Tab.entries.any { it.route == route }

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar(containerColor = Brand.white) {
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = { goTab(nav, tab.route) },
                            icon = {
                                if (tab == Tab.Notifications && notifications.unread > 0) {
                                    BadgedBox(badge = { Badge { Text(notifications.unread.toString()) } }) {
                                        Icon(tab.icon, tab.label)
                                    }
                                } else {
                                    Icon(tab.icon, tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Brand.forest,
                                selectedTextColor = Brand.forest,
                                indicatorColor = Brand.leafSoft,
                            ),
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Screens other than Home get status-bar padding here.
            if (route != Tab.Home.route) Box(Modifier.statusBarsPadding())
            OfflineBanner(online = online)
            // weight(1f) gives the NavHost the height left after the padding box and the offline
            // banner.
            NavHost(nav, startDestination = Tab.Home.route, modifier = Modifier.weight(1f)) {
            composable(Tab.Home.route) {
                HomeScreen(
                    courier = courier,
                    deliveries = deliveries,
                    unread = notifications.unread,
                    trackingActive = trackingSharing,
                    trackingError = trackingError,
                    onToggleOnline = SetOnlineReference(session),
                    onOpenDelivery = { id -> nav.navigate("delivery/$id") },
                    onOpenCategory = { category ->
                        initialCategory = category
                        goTab(nav, Tab.Deliveries.route)
                    },
                    onOpenNotifications = { goTab(nav, Tab.Notifications.route) },
                    onHelp = { openSupport(context, phone = true) },
                )
            }
            composable(Tab.Deliveries.route) {
                DeliveriesScreen(
                    state = deliveries,
                    initial = initialCategory,
                    onRefresh = { deliveriesVm.refresh(userInitiated = true) },
                    onOpen = { id -> nav.navigate("delivery/$id") },
                    onLookup = { number, done -> deliveriesVm.lookupOrderNumber(number, done) },
                )
            }
            composable(Tab.Earnings.route) {
                EarningsScreen(courierId = courier.userId, deliveries = deliveries)
            }
            composable(Tab.Notifications.route) {
                NotificationsScreen(
                    state = notifications,
                    onMarkAllRead = notificationsVm::markAllRead,
                    onOpenNotification = { n ->
                        notificationsVm.markRead(n)
                        n.orderId?.let { nav.navigate("delivery/$it") }
                    },
                    onRefresh = RefreshReference(notificationsVm),
                )
            }
            composable(Tab.Profile.route) {
                ProfileScreen(
                    courier = courier,
                    onSignOut = SignOutReference(session),
                )
            }
            composable(
                route = "delivery/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                val id = entry.arguments?.getString("id") ?: return@composable
                // Called inside a NavHost destination, so the view model is scoped to this back
                // stack entry, and each opened delivery has its own.
                val vm: DeliveryDetailViewModel = viewModel()
                val detailState = vm.state.collectAsState()
                val detail by detailState
                LaunchedEffect(id, block = LoadDeliveryLambda(vm, id, courier))
                // Re-fetch when the listed copy of this delivery changes, so an
                // open detail stays current.
                val listedUpdatedAt = deliveries.items.firstOrNull { it.id == id }?.updatedAt
                // This also runs on first composition, but then the load keyed on id above is still
                // loading, so the same delivery isn't fetched twice at start.
                LaunchedEffect(
                    listedUpdatedAt,
                    block = LoadIfNotLoadingLambda(vm, id, courier, detailState),
                )
                DeliveryDetailScreen(
                    state = detail,
                    online = online,
                    onBack = { nav.popBackStack() },
                    onRetry = { vm.load(id, courier.userId) },
                    onAdvance = { target, note ->
                        vm.advance(target, note, courier.userId)
                        deliveriesVm.refresh()
                    },
                    onReportIssue = { reason, details -> vm.reportIssue(reason, details, courier.userId) },
                    onCallCustomer = { d ->
                        app.callManager?.startCall(d.id, d.orderNumber)
                    },
                    onDismissMessage = ClearActionReference(vm),
                )
            }
            }
        }
    }
}

/**
 * Switches tabs without piling them up. Popping to the start destination with saveState, plus
 * restoreState, means going Deliveries, then Profile, then Deliveries brings back Deliveries'
 * saved state. launchSingleTop stops a repeat tap from adding a second copy.
 */
private fun goTab(nav: NavHostController, route: String) {
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
