package store.lightgrab.courier.core

import java.time.ZoneId
import java.util.Properties

/**
 * Build-time settings. The build filters the classpath resource `lightgrab.properties`; a missing
 * file or key reads as blank (or the default shown), so nothing here holds an address.
 */
object AppConfig {

    private val props = Properties().apply {
        AppConfig::class.java.classLoader?.getResourceAsStream("lightgrab.properties")?.use { load(it) }
    }

    /** Trimmed value of [key]; blank, or [default], when missing. */
    private fun setting(key: String, default: String = ""): String =
        props.getProperty(key)?.trim()?.takeIf { it.isNotBlank() } ?: default

    val supabaseUrl: String = setting("supabase.url")
    val supabaseKey: String = setting("supabase.key")

    /** False when the build had no backend address or key; the app then shows NotConfigured. */
    val isBackendConfigured: Boolean = supabaseUrl.isNotBlank() && supabaseKey.isNotBlank()

    /** Fallback LiveKit address when the call token doesn't carry one; may be blank. */
    val livekitUrl: String = setting("livekit.url")

    /** Name of the edge function that issues call tokens. */
    val callTokenFunction: String = setting("call.function", "courier-call")

    /** May be blank: the support screens then offer email only. */
    val supportPhone: String = setting("support.phone")
    val supportEmail: String = setting("support.email")

    /** Time zone every date is shown in. */
    val zone: ZoneId = runCatching { ZoneId.of(setting("zone", "Africa/Lagos")) }
        .getOrDefault(ZoneId.of("Africa/Lagos"))
}
