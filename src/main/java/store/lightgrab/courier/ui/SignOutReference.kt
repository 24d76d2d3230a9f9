/*
 * Sign-out callback for the profile screen; each call runs the session's signOut.
 */
package store.lightgrab.courier.ui

import store.lightgrab.courier.ui.session.SessionViewModel

internal class SignOutReference(
    private val session: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        session.signOut()
    }
}
