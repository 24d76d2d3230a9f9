package store.lightgrab.courier.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.data.CourierLookup
import store.lightgrab.courier.data.SignUpForm
import store.lightgrab.courier.data.SignUpRules
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.data.isMissingBackendObject

/**
 * Owns authentication state and drives which screen the app shows.
 *
 * It observes the live Supabase session, and once signed in resolves the courier record
 * with the CourierLookup result. A watchdog re-checks the session and courier access while
 * the app is online, so a revoked session is signed out automatically. Screens read [gate]
 * and call these functions.
 */
class SessionViewModel : ViewModel() {

    private val app = LightGrabApp.instance
    private val repo = app.courierRepository

    /**
     * An unconfigured backend starts on NotConfigured, and nothing in this class moves it off that
     * state.
     */
    private val _gate = MutableStateFlow<Gate>(
        if (AppConfig.isBackendConfigured) Gate.Loading else Gate.NotConfigured,
    )
    val gate: StateFlow<Gate> = _gate.asStateFlow()

    private val _busy = MutableStateFlow(false)
    /** True while an account action is in flight, for disabling buttons. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    /** Last error or status to show on the current form, or null. */
    val message: StateFlow<String?> = _message.asStateFlow()

    private var watchdog: Job? = null

    /**
     * Set when a recovery link was handled. While true, an Authenticated status shows the
     * set-new-password screen instead of resolving the courier. Cleared once a new password
     * is set.
     */
    private var recoveryPending = false

    /** A set-new-password deep link was handled; gate the next sign-in to the reset screen. */
    fun onRecoveryLink() {
        recoveryPending = true
    }

    /** Set when WE sign out on purpose (explicit sign-out or a failed session revalidation),
     *  so the resulting NotAuthenticated doesn't read as a surprise "signed out". */
    private var signingOutOnPurpose = false

    /** True after the one-shot self-serve join attempt, so it cannot loop. */
    private var autoJoinTried = false

    init {
        // Without a repository, the gate stays at its initial value and every action below returns
        // early.
        if (repo != null) {
            viewModelScope.launch {
                repo.sessionStatus.collect { status ->
                    when (status) {
                        is SessionStatus.Initializing -> _gate.value = Gate.Loading
                        is SessionStatus.Authenticated -> {
                            if (recoveryPending) {
                                // A recovery session: show the set-new-password screen first.
                                _gate.value = Gate.ResetPassword
                            } else {
                                resolveCourier()
                            }
                        }
                        is SessionStatus.NotAuthenticated -> {
                            watchdog?.cancel()
                            var note: String? = null
                            if (status.isSignOut && !signingOutOnPurpose) {
                                note = "You've been signed out. Please sign in again."
                            }
                            signingOutOnPurpose = false
                            // Resetting this gives the next account that signs in on this
                            // ViewModel its own single self-join attempt.
                            autoJoinTried = false
                            // The SDK may report the sign-out after the watchdog has shown why, so
                            // a notice already on the signed-out screen stays.
                            _gate.value = Gate.SignedOut(note ?: (_gate.value as? Gate.SignedOut)?.notice)
                        }
                        is SessionStatus.RefreshFailure ->
                            _message.value = "Can't reach LightGrab. Your session will refresh " +
                                "when you're back online."
                    }
                }
            }
        }
    }

    /** Loads the courier for the signed-in user, or owns the right non-ready screen. */
    private suspend fun resolveCourier() {
        val repo = this.repo ?: return
        // An already Ready screen stays visible while the courier is re-read, so a retry or
        // password change doesn't flash the loading screen.
        if (_gate.value !is Gate.Ready) _gate.value = Gate.Loading
        var result = runCatching { repo.loadCourier() }
            .getOrElse {
                _gate.value = Gate.LoadError(it.friendlyMessage())
                return
            }
        // Self-serve activation: an account that signed up in the courier app tries once to
        // register itself as a courier.
        if (result is CourierLookup.NotACourier &&
            repo.signedUpInCourierApp() &&
            !autoJoinTried
        ) {
            // This is set before the call, so a failed join isn't retried when Authenticated is
            // emitted again.
            autoJoinTried = true
            runCatching { repo.selfRegisterAsCourier() }
                .onFailure { t ->
                    _message.value = joinProblem(t)
                }
                .onSuccess {
                    // The lookup is re-read after registering. Without this, `result` would still
                    // be NotACourier and the gate would show NotACourier despite a successful
                    // join.
                    result = runCatching { repo.loadCourier() }
                        .getOrElse {
                            _gate.value = Gate.LoadError(it.friendlyMessage()); return
                        }
                }
        }
        _gate.value = when (result) {
            is CourierLookup.NotACourier -> Gate.NotACourier
            is CourierLookup.Found -> if (result.courier.canOperate) {
                Gate.Ready(result.courier)
            } else {
                Gate.Suspended(result.courier)
            }
        }
        // Only Ready starts the watchdog. Calling this again while it runs is a no-op because of
        // the check in startWatchdog.
        if (_gate.value is Gate.Ready) startWatchdog()
    }

    private fun joinProblem(t: Throwable): String = when {
        t.isMissingBackendObject() ->
            "Courier sign-up isn't switched on in the LightGrab backend yet, so this account can't get " +
                "courier access by itself. Ask LightGrab Office to finish the setup or give you access."
        else -> "Couldn't set up courier access. ${t.friendlyMessage()}"
    }

    /** Explicit request to register the signed-in account as a courier. */
    fun joinAsCourier() {
        val repo = this.repo ?: return
        // The offline check happens before launching, so `busy` is never set and `message` isn't
        // cleared on this path.
        if (!app.connectivity.online.value) {
            _message.value = "You're offline. Connect to the internet and try again."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _message.value = null
            runCatching { repo.selfRegisterAsCourier() }
                .onSuccess { resolveCourier() }
                .onFailure { t ->
                    _message.value = joinProblem(t)
                }
            _busy.value = false
        }
    }

    /** Creates an email account from the sign-up form. */
    fun signUp(form: SignUpForm, onCheckEmail: () -> Unit) {
        val repo = this.repo ?: return
        val problem = SignUpRules.validate(form)
        if (problem != null) {
            _message.value = problem
            return
        }
        if (!app.connectivity.online.value) {
            _message.value = "You're offline. Connect to the internet to create your account."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _message.value = null
            runCatching { repo.signUp(form) }
                .onSuccess { sessionReady ->
                    if (!sessionReady) onCheckEmail()
                }
                .onFailure { _message.value = it.friendlyMessage() }
            _busy.value = false
        }
    }

    /** Re-validates the session and the courier state every three minutes while online. */
    private fun startWatchdog() {
        if (watchdog?.isActive == true) return
        watchdog = viewModelScope.launch {
            while (isActive) {
                // 3 * 60_000 ms = 180,000 ms, which is three minutes. The first check happens one
                // full interval after start, not immediately.
                delay(3 * 60_000)
                // An offline round is skipped but the loop keeps going, so checks resume once the
                // device is back online.
                if (!app.connectivity.online.value) continue
                val repo = this@SessionViewModel.repo ?: break
                // On a failed revalidation, sign out and show why rather than leaving a dead screen.
                if (!repo.revalidateSession()) {
                    // This must be set before signOut so the NotAuthenticated it triggers doesn't
                    // add the "You've been signed out" note.
                    signingOutOnPurpose = true
                    repo.signOut()
                    _gate.value = Gate.SignedOut("Your session has ended. Please sign in again.")
                    break
                }
                // A failed lookup is ignored. The gate keeps its last value and the next round
                // tries again.
                runCatching { repo.loadCourier() }.onSuccess { result ->
                    when (result) {
                        is CourierLookup.NotACourier -> {
                            _gate.value = Gate.NotACourier
                            // NotACourier ends the watchdog. Suspended keeps looping, so a courier
                            // who regains access returns to Ready without a retry.
                            return@launch
                        }
                        is CourierLookup.Found -> {
                            _gate.value = if (result.courier.canOperate)
                                Gate.Ready(result.courier)
                            else
                                Gate.Suspended(result.courier)
                        }
                    }
                }
            }
        }
    }

    fun retry() { viewModelScope.launch { resolveCourier() } }

    fun signIn(email: String, password: String) {
        val repo = this.repo ?: return
        if (email.isBlank() || password.isBlank()) {
            _message.value = "Enter your email and password."
            return
        }
        if (!app.connectivity.online.value) {
            _message.value = "You're offline. Connect to the internet to sign in."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            runCatching { repo.signIn(email, password) }
                .onFailure { _message.value = it.friendlyMessage() }
            _busy.value = false
        }
    }

    fun sendReset(email: String, onSent: () -> Unit) {
        val repo = this.repo ?: return
        // This is only a check for "@", not full address validation. The backend decides whether
        // the address is real.
        if (!email.contains("@")) {
            _message.value = "Enter the email address on your courier account."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            runCatching { repo.sendPasswordReset(email) }
                .onSuccess { onSent() }
                .onFailure { _message.value = it.friendlyMessage() }
            _busy.value = false
        }
    }

    /**
     * Completes a password-recovery flow: write the new password into the active recovery
     * session, then clear the gate and resolve the courier.
     */
    fun setNewPassword(password: String, confirm: String) {
        val repo = this.repo ?: return
        // Length is checked before the confirmation match, so a short password reports length even
        // if the two entries differ.
        if (password.length < 8) {
            _message.value = "Use at least 8 characters."
            return
        }
        if (password != confirm) {
            _message.value = "The passwords don't match."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            runCatching { repo.setNewPassword(password) }
                .onSuccess {
                    // The flag is cleared before resolveCourier so later Authenticated emissions
                    // resolve the courier instead of returning to the reset screen.
                    recoveryPending = false
                    _message.value = "Password updated."
                    resolveCourier() // Authenticated -> Ready (or Suspended/NotACourier).
                }
                .onFailure { _message.value = it.friendlyMessage() }
            _busy.value = false
        }
    }

    /** Toggles the signed-in courier's online/offline availability. */
    fun setOnline(online: Boolean) {
        val repo = this.repo ?: return
        // Availability can only change from Ready.
        if (_gate.value !is Gate.Ready) return
        viewModelScope.launch {
            runCatching { repo.setOnline(online) }
                .onSuccess {
                    // On success the gate is patched locally rather than reloaded, from the gate as
                    // it is now, so a state set meanwhile (e.g. by the watchdog) is kept. If it is no
                    // longer Ready or the courier has no account, the gate is left as it was.
                    val ready = _gate.value as? Gate.Ready ?: return@onSuccess
                    val acct = ready.courier.account?.copy(isOnline = online)
                    if (acct != null) {
                        _gate.value = Gate.Ready(ready.courier.copy(account = acct))
                    }
                }
                .onFailure {
                    _message.value = if (it.isMissingBackendObject())
                        "Availability isn't set up on the LightGrab backend yet."
                    else
                        "Couldn't change your availability. ${it.friendlyMessage()}"
                }
        }
    }

    fun clearMessage() { _message.value = null }

    fun signOut() {
        val repo = this.repo ?: return
        viewModelScope.launch {
            // The flag is set and the watchdog cancelled before signOut, so neither the resulting
            // NotAuthenticated note nor a watchdog round acts on this sign-out.
            signingOutOnPurpose = true
            watchdog?.cancel()
            repo.signOut()
            _gate.value = Gate.SignedOut()
        }
    }
}
