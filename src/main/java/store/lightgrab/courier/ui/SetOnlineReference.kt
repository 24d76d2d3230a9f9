/*
 * Online toggle for the home screen; passes the chosen Boolean straight to the session's
 * setOnline.
 */
package store.lightgrab.courier.ui

import store.lightgrab.courier.ui.session.SessionViewModel

internal class SetOnlineReference(
    private val session: SessionViewModel,
) : (Boolean) -> Unit {
    override fun invoke(online: Boolean) {
        session.setOnline(online)
    }
}
