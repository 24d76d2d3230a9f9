package store.lightgrab.courier

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.data.CallRepository
import store.lightgrab.courier.ui.MainActivity
import store.lightgrab.courier.ui.session.Gate
import store.lightgrab.courier.ui.session.SessionViewModel

/** The seed's accounts and orders (stubs/supabase/seed.json). */
object Seed {
    const val COURIER = "11111111-1111-4111-8111-000000000001"
    const val NEWBIE = "11111111-1111-4111-8111-000000000002"
    const val OTHER = "11111111-1111-4111-8111-000000000004"
    const val CASH_ORDER = "33333333-3333-4333-8333-000000001001" // LG-1001, courier_assigned, cash unpaid
    const val PAID_ORDER = "33333333-3333-4333-8333-000000001002" // LG-1002, courier_assigned, paid
    const val OUT_ORDER = "33333333-3333-4333-8333-000000001003" // LG-1003, out_for_delivery
    const val OTHERS_ORDER = "33333333-3333-4333-8333-000000002001" // LG-2001, another courier's
    const val PASSWORD = "courier-pass-1"
    const val EMAIL = "courier@lightgrab.test"
}

/** The stand-in backend's admin side, as LightGrab Office or a customer uses it. */
object Office {
    private val http = OkHttpClient()
    private val key = System.getenv("STANDIN_SERVICE_KEY") ?: "standin-service-key"

    fun call(method: String, path: String, body: String? = null): JsonElement? {
        val request = Request.Builder().url(AppConfig.supabaseUrl + path).header("apikey", key)
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.isBlank()) null else Json.parseToJsonElement(text)
        }
    }

    fun reset() = call("POST", "/admin/reset", "{}")
    fun insert(table: String, row: String) = call("POST", "/admin/tables/$table", row)!!.jsonObject
    fun update(table: String, id: String, patch: String) = call("PATCH", "/admin/tables/$table/$id", patch)
    fun rows(table: String): List<JsonObject> =
        call("GET", "/rest/v1/$table?select=*")!!.jsonArray.map { it.jsonObject }
    fun outbox(): JsonArray = call("GET", "/admin/outbox") as JsonArray

    /** Where the last mail to [to] links the app: its verify link's redirect, as the browser would follow it. */
    fun mailLink(to: String): String {
        val link = outbox().map { it.jsonObject }.last { it["to"]!!.jsonPrimitive.content == to }["link"]!!.jsonPrimitive.content
        http.newBuilder().followRedirects(false).build().newCall(Request.Builder().url(link).build()).execute()
            .use { return it.header("Location")!! }
    }
}

/**
 * A test of the app as it is joined: MainActivity and its screens under Robolectric, against the stand-in backend
 * reset to its seed, with the network up and the app's permissions granted.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun baseSetUp() {
        Office.reset()
        setOnline(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }

    @After
    fun baseTearDown() {
        scenario?.close()
    }

    /** Starts MainActivity, as the launcher does, or with a view intent for [link]. */
    fun launch(link: String? = null) {
        val intent = if (link == null) Intent(app, MainActivity::class.java)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
    }

    /** Hands [link] to the running activity, as a notification tap or a mail link does. */
    fun open(link: String) {
        scenario!!.onActivity {
            // Robolectric only records started activities, so the intent is delivered as Android does to this one.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                it,
                Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
        }
        ShadowLooper.idleMainLooper()
    }

    fun gate(): Gate {
        var gate: Gate? = null
        scenario!!.onActivity { gate = ViewModelProvider(it)[SessionViewModel::class.java].gate.value }
        return gate!!
    }

    /** Turns the device's validated internet connection on or off, telling the app's network callbacks. */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Waits (real time, for the network) until [text] is shown. */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 20_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = substring))[0]
    }

    /** Clicks the clickable node showing [text], once it is shown. */
    fun click(text: String) {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        // Scrolled into view first, as a courier would, when it sits in a scrolling screen.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    /** Advances the main looper's clock: the app's delays (polls, timeouts, watchdog) run on it. */
    fun advance(duration: Duration) {
        // Delays in Compose effects (e.g. the call screen's auto-dismiss) run on the test's Compose clock; it goes
        // first, so what the looper's delays start within this advance isn't already counted down.
        compose.mainClock.advanceTimeBy(duration.toMillis())
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    /** Waits (real time) until [condition] holds, letting the main looper run meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); condition() }

    /** Waits until the app has posted a local notification titled [title]. */
    fun posted(title: String) = until {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
    }

    /** Signs in through the Sign in screen and waits for the courier's Home. */
    fun signIn(email: String = Seed.EMAIL, password: String = Seed.PASSWORD) {
        if (scenario == null) launch()
        waitFor("Sign in with your LightGrab courier account.")
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    /** Signs in and waits for Home and for the app's realtime channels (orders, alerts, calls) to be subscribed. */
    fun signInToHome() {
        signIn()
        waitFor("Current delivery")
        val client = CallRepository::class.java.getDeclaredField("client").apply { isAccessible = true }
            .get(LightGrabApp.instance.callRepository) as SupabaseClient
        until {
            client.realtime.subscriptions.size == 3 &&
                client.realtime.subscriptions.values.all { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
    }
}
