/*
 * Maps raw backend and network error texts to the messages the courier sees, and tells errors
 * about a missing table or function apart from other not-found errors. Matching is on the
 * exception message, and a null message has its own outcome in both checks.
 */
package store.lightgrab.courier.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.data.isMissingBackendObject

class FriendlyMessageTest {
    @Test
    fun backendErrorsBecomeMessagesACourierCanActOn() {
        // DNS, connection and timeout failures all share this one offline text.
        val offline = "Can't reach LightGrab right now. Check your internet connection and try again."
        mapOf(
            "Invalid login credentials" to "That email and password don't match a courier account.",
            "Email not confirmed" to "Confirm your email first: open the link we sent you, then sign in.",
            "User already registered" to "There's already an account with this email. Sign in instead, or reset your password.",
            "Signups not allowed for this instance" to "Sign-up is turned off on the LightGrab backend.",
            "email rate limit exceeded" to "Too many emails were sent. Wait a few minutes and try again.",
            "Password should be at least 6 characters" to "Choose a stronger password (at least 8 characters, mixing letters and numbers).",
            "Unable to resolve host \"x\"" to offline,
            "Failed to connect to /127.0.0.1:1" to offline,
            "Request timeout has expired" to offline,
            "JWT expired" to "Your session has expired. Please sign in again.",
            "new row violates row-level security policy (42501)" to "You don't have permission to do that.",
            "Could not find the table 'public.x' in the schema cache" to "This feature isn't set up on the LightGrab backend yet.",
            "Duplicate key" to "Duplicate key",
            "x".repeat(200) to "x".repeat(180),
        ).forEach { (message, expected) -> assertEquals(message, expected, Exception(message).friendlyMessage()) }
        // Exception() has a null message, so the generic text is used.
        assertEquals("Something went wrong. Please try again.", Exception().friendlyMessage())
    }

    @Test
    fun missingTablesAndFunctionsAreRecognised() {
        // Recognised by PostgREST codes, the Postgres codes for an undefined table (42P01) or
        // function (42883), or phrases naming a missing function, relation or courier function
        // endpoint.
        listOf(
            "PGRST202", "PGRST205", "code 42P01", "code 42883", "Could not find the function public.go_online",
            "relation \"courier_earnings\" does not exist", "function go_online() does not exist",
            "functions/courier-call: 404", "Function not found",
        ).forEach { assertTrue(it, Exception(it).isMissingBackendObject()) }
        // The same words without the table, function or endpoint context are not enough.
        listOf("Not found", "Could not find the user", "404", "does not exist").forEach {
            assertFalse(it, Exception(it).isMissingBackendObject())
        }
        assertFalse(Exception().isMissingBackendObject())
    }
}
