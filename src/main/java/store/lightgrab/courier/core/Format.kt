package store.lightgrab.courier.core

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Dates and money as the courier reads them, always in [AppConfig.zone]. */
object Format {

    private val dateTimeText = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH)
    private val dateText = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    private val symbols = DecimalFormatSymbols(Locale.ENGLISH)

    /**
     * Parses backend ISO-8601 text, with or without fractions and with or without an offset (no
     * offset means UTC). Null for null or unparseable text.
     */
    fun parse(timestamp: String?): ZonedDateTime? {
        val text = timestamp?.trim() ?: return null
        val instant = runCatching { OffsetDateTime.parse(text).toInstant() }
            .recoverCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }
            .getOrNull() ?: return null
        return instant.atZone(AppConfig.zone)
    }

    fun isToday(timestamp: String?): Boolean =
        parse(timestamp)?.toLocalDate() == LocalDate.now(AppConfig.zone)

    /** e.g. "17 Dec, 09:30"; "—" when missing. */
    fun dateTime(timestamp: String?): String = parse(timestamp)?.format(dateTimeText) ?: "—"

    /** e.g. "17 Dec 2026"; "—" when missing. */
    fun date(timestamp: String?): String = parse(timestamp)?.format(dateText) ?: "—"

    /** "₦12,500", or "₦1,250.50" when there are kobo. */
    fun naira(amount: Double): String {
        val wholeNaira = Math.round(amount * 100) % 100 == 0L
        return "₦" + DecimalFormat(if (wholeNaira) "#,##0" else "#,##0.00", symbols).format(amount)
    }
}
