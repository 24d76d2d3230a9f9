package store.lightgrab.courier.ui.session

import store.lightgrab.courier.data.Courier

/** Which top-level screen the app shows; owned by [SessionViewModel]. */
sealed interface Gate {
    /** The session is still being restored or the courier resolved. */
    data object Loading : Gate

    /** The build has no backend address or key. */
    data object NotConfigured : Gate

    /** Nobody is signed in; [notice] explains an unexpected sign-out. */
    data class SignedOut(val notice: String? = null) : Gate

    /** A password-recovery link was opened; a new password is needed first. */
    data object ResetPassword : Gate

    /** Signed in, but the account has no courier role. */
    data object NotACourier : Gate

    /** A courier whose account isn't active. */
    data class Suspended(val courier: Courier) : Gate

    /** The courier couldn't be loaded; [message] is courier-facing. */
    data class LoadError(val message: String) : Gate

    /** A working courier. */
    data class Ready(val courier: Courier) : Gate
}
