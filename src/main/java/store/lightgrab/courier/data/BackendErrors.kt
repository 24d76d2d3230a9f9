/*
 * Two extension functions classify a Throwable by lowercase substring matching on its message.
 * isMissingBackendObject looks for PostgREST and Postgres codes and phrases about absent tables or
 * functions. friendlyMessage walks an ordered list of auth, network and permission phrases, and
 * reuses isMissingBackendObject only after those have failed.
 */
package store.lightgrab.courier.data

/**
 * Heuristic for "the backend is missing this object/function" so screens can
 * hide features whose migration hasn't been applied yet.
 */
fun Throwable.isMissingBackendObject(): Boolean {
    // A null message becomes empty, so nothing matches and the result is false. Lowercasing lets
    // uppercase codes such as "PGRST202" match.
    val m = (message ?: "").lowercase()
    // One matching clause is enough, but paired clauses need both words: "could not find function
    // x" matches, while "could not find user" does not.
    return m.contains("pgrst202") || m.contains("pgrst205") ||
        m.contains("42p01") || m.contains("42883") ||
        (m.contains("could not find") && (m.contains("function") || m.contains("table"))) ||
        m.contains("schema cache") ||
        (m.contains("does not exist") && (m.contains("relation") || m.contains("function"))) ||
        (m.contains("functions") && m.contains("404")) ||
        (m.contains("not found") && m.contains("function"))
}

/**
 * Translates backend/auth errors into something a courier can act on.
 */
fun Throwable.friendlyMessage(): String {
    val m = (message ?: "").lowercase()
    // The first matching branch wins. A message containing both "timeout" and "jwt expired" gets
    // the connection text.
    return when {
        "invalid login credentials" in m ->
            "That email and password don't match a courier account."
        "email not confirmed" in m ->
            "Confirm your email first: open the link we sent you, then sign in."
        "already registered" in m || "already been registered" in m ||
            "user_already_exists" in m ->
            "There's already an account with this email. Sign in instead, or reset your password."
        "signups not allowed" in m || "signup_disabled" in m ->
            "Sign-up is turned off on the LightGrab backend."
        "rate limit" in m || "over_email_send_rate_limit" in m ->
            "Too many emails were sent. Wait a few minutes and try again."
        "weak_password" in m || "password should be" in m ->
            "Choose a stronger password (at least 8 characters, mixing letters and numbers)."
        "unable to resolve host" in m || "failed to connect" in m ||
            "timeout" in m || "unreachable" in m ->
            "Can't reach LightGrab right now. Check your internet connection and try again."
        "jwt expired" in m || "refresh token" in m ->
            "Your session has expired. Please sign in again."
        "permission denied" in m || "row-level security" in m || "42501" in m ->
            "You don't have permission to do that."
        // When nothing matches, a non-null message is returned cut to its first 180 characters. A
        // null message yields the generic retry text.
        isMissingBackendObject() ->
            "This feature isn't set up on the LightGrab backend yet."
        else -> message?.take(180) ?: "Something went wrong. Please try again."
    }
}
