/*
 * Pins Format's parsing of backend timestamps into Lagos time, its date and date-time text, its
 * today check and its naira amounts. Text that is null or unparsable gives null from parse and a
 * dash from the formatters.
 */
package store.lightgrab.courier.rules

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import store.lightgrab.courier.core.Format

class FormatTest {
    @Test
    fun parsesBackendTimestampsIntoLagosTime() {
        // 09:30Z and 12:30+03:00 are the same instant, 10:30 in Lagos at +01:00. A time with no
        // zone is expected to be read as UTC, and spaces around the text are ignored.
        val expected = mapOf(
            "2026-12-17T09:30:00Z" to "2026-12-17T10:30+01:00[Africa/Lagos]",
            " 2026-12-17T09:30:00.123456Z " to "2026-12-17T10:30:00.123456+01:00[Africa/Lagos]",
            "2026-12-17T12:30:00+03:00" to "2026-12-17T10:30+01:00[Africa/Lagos]",
            "2026-12-17T09:30:00" to "2026-12-17T10:30+01:00[Africa/Lagos]",
        )
        expected.forEach { (text, time) -> assertEquals(text, time, Format.parse(text).toString()) }
        assertNull(Format.parse(null))
        assertNull(Format.parse("yesterday"))
        // 23:30Z is 00:30 the next day in Lagos, so the date rolls over to 18 Dec.
        assertEquals("18 Dec, 00:30", Format.dateTime("2026-12-17T23:30:00Z"))
        assertEquals("18 Dec 2026", Format.date("2026-12-17T23:30:00Z"))
        assertEquals("—", Format.dateTime(null))
        assertEquals("—", Format.date("soon"))
        assertTrue(Format.isToday(Instant.now().toString()))
        assertFalse(Format.isToday(Instant.now().minus(Duration.ofDays(1)).toString()))
        assertFalse(Format.isToday(null))
    }

    @Test
    fun nairaHasThousandsSeparatorsAndKoboOnlyWhenThereAreAny() {
        assertEquals("₦0", Format.naira(0.0))
        assertEquals("₦1,234,567", Format.naira(1234567.0))
        assertEquals("₦1,250.50", Format.naira(1250.5))
        // 99.999 rounds to 100.00, and since no kobo remain, no decimals are shown.
        assertEquals("₦100", Format.naira(99.999))
    }
}
