/*
 * Drives the notifications screen by publishing one NotificationsState flow, updated from server
 * calls and a live stream. Nothing happens before start sets a user id, because refresh and
 * markAllRead return early while it is null. Every operation also returns quietly when the app has
 * no notifications repository. Each state update copies the current snapshot.
 */
package store.lightgrab.courier.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.CourierNotification
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.notify.Notifier

/**
 * Notifications view model. `start(userId)` loads the list and subscribes
 * to the incoming stream; every arriving row is prepended to the list AND
 * raised as a local notification.
 */
class NotificationsViewModel : ViewModel() {

    private val app = LightGrabApp.instance
    private val repo = app.notificationsRepository

    private val _state = MutableStateFlow(NotificationsState())
    val state: StateFlow<NotificationsState> = _state.asStateFlow()

    private var userId: String? = null
    private var job: Job? = null

    fun start(userId: String) {
        // A repeat call with the same user is a no-op, while a new user reloads the list and
        // replaces the subscription.
        if (this.userId == userId) return
        this.userId = userId
        refresh()
        val r = repo ?: return
        // Cancelling first keeps only one stream feeding the state.
        job?.cancel()
        job = viewModelScope.launch {
            // A stream error ends collection silently. An arriving row replaces any row with its
            // id and moves to the front, so items [a, b] plus b' becomes [b', a].
            r.incoming(userId).catch { }.collect { n ->
                _state.value = _state.value.copy(
                    items = listOf(n) + _state.value.items.filter { it.id != n.id },
                )
                // The id is the row id's hash, so the same row always maps to the same
                // notification id.
                app.notifier.show(
                    channel = Notifier.CH_UPDATES,
                    id = n.id.hashCode(),
                    title = n.title,
                    body = "Open LightGrab Courier for details.",
                    deliveryId = n.orderId,
                )
            }
        }
    }

    fun refresh() {
        val id = userId ?: return
        val r = repo ?: return
        viewModelScope.launch {
            // Success replaces the whole state, clearing any error, while failure keeps the
            // current items and sets the error.
            runCatching { r.list(id) }
                .onSuccess { list -> _state.value = NotificationsState(loading = false, items = list) }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, error = e.friendlyMessage()) }
        }
    }

    fun markRead(n: CourierNotification) {
        // Already-read rows skip the server call, and a failed call leaves the state untouched.
        if (n.readAt != null) return
        val r = repo ?: return
        viewModelScope.launch {
            runCatching { r.markRead(n.id) }.onSuccess {
                // The string "read" only marks the row as non-null, so the unread count drops.
                _state.value = _state.value.copy(
                    items = _state.value.items.map { if (it.id == n.id) it.copy(readAt = "read") else it },
                )
            }
        }
    }

    /** Marks every notification read on the server, then locally, as [markRead] does for one. */
    fun markAllRead() {
        val id = userId ?: return
        val r = repo ?: return
        viewModelScope.launch {
            runCatching { r.markAllRead(id) }.onSuccess {
                // Only rows already loaded are updated.
                _state.value = _state.value.copy(
                    items = _state.value.items.map { if (it.readAt == null) it.copy(readAt = "read") else it },
                )
            }
        }
    }
}
