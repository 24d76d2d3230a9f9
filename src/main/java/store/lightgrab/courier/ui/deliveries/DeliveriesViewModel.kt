/*
 * Keeps one courier's assigned-delivery list in a StateFlow and turns differences between
 * successive loads into local notifications. start binds a courier id, resets state and loads
 * once, then runs two jobs that both call refresh: one per repository change event, one every 45
 * seconds while online. Each successful refresh diffs the previous list against the new one
 * through notifyChanges and then replaces it. stop cancels the jobs and clears the id, after which
 * refresh and lookupOrderNumber return early.
 */
package store.lightgrab.courier.ui.deliveries

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.DeliveryRepository
import store.lightgrab.courier.data.DeliveryStatus
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.notify.Notifier

/**
 * Assigned-delivery list with real-time sync, local notifications on
 * assignment changes, and a polling fallback that refreshes while online.
 */
class DeliveriesViewModel : ViewModel() {
    private val app = LightGrabApp.instance
    private val repo = app.deliveryRepository

    private val _state = MutableStateFlow(DeliveriesState())
    val state: StateFlow<DeliveriesState> = _state.asStateFlow()

    private val jobs = mutableListOf<Job>()
    private var courierId: String? = null

    fun start(courierId: String) {
        // Calling start again with the same id keeps the running jobs; a different id stops the
        // old ones first, so only one courier's jobs run at a time.
        if (this.courierId == courierId) return
        stop()
        this.courierId = courierId
        // A fresh state has loadedOnce unset, so the first load for a new courier raises no
        // notifications for rows it already had.
        _state.value = DeliveriesState()
        refresh(initial = true)
        val repository = repo ?: return // no repository: no live updates or polling
        jobs += viewModelScope.launch {
            // The empty catch ends the change stream quietly on error, after which only the
            // polling job keeps refreshing.
            repository.changes(courierId).catch { }.collect { refresh() }
        }
        jobs += viewModelScope.launch {
            while (isActive) {
                // The connectivity check runs after each wait, so the first poll comes 45 seconds
                // after start.
                delay(45_000)
                if (app.connectivity.online.value) refresh()
            }
        }
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        courierId = null
    }

    fun refresh(initial: Boolean = false, userInitiated: Boolean = false) {
        // Does nothing before start or after stop, since both clear or leave courierId null.
        val id = courierId ?: return
        val repository = repo ?: return
        viewModelScope.launch {
            if (userInitiated) {
                _state.value = _state.value.copy(refreshing = true)
            }
            // Each call launches its own coroutine, so overlapping refreshes can finish in any
            // order; the last success wins and rebuilds the whole state, which also clears error,
            // refreshing and lookupError.
            runCatching { repository.listAssigned(id) }.fold(
                onSuccess = { rows ->
                    val previous = _state.value
                    if (previous.loadedOnce) notifyChanges(previous.items, rows)
                    _state.value = DeliveriesState(loading = false, items = rows, loadedOnce = true)
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        loading = false,
                        refreshing = false,
                        error = it.friendlyMessage(),
                    )
                },
            )
        }
    }

    fun lookupOrderNumber(orderNumber: String, onFound: (deliveryId: String) -> Unit) {
        val id = courierId
        val repository = repo
        val number = orderNumber.trim()
        if (id == null) return
        if (repository == null) return
        if (number.isEmpty()) {
            _state.value = _state.value.copy(lookupError = "Enter the order number.")
            return
        }
        viewModelScope.launch {
            // A result counts only when its courierId equals the bound id; null and a mismatch
            // both give the same message.
            runCatching { repository.getByOrderNumber(number, id) }.fold(
                onSuccess = { delivery ->
                    if (delivery == null || delivery.courierId != id) {
                        _state.value = _state.value.copy(lookupError = "That order isn't assigned to you.")
                    } else {
                        _state.value = _state.value.copy(lookupError = null)
                        onFound(delivery.id)
                    }
                },
                onFailure = { _state.value = _state.value.copy(lookupError = it.friendlyMessage()) },
            )
        }
    }

    /**
     * A row absent before is announced unless it is cancelled or completed; a known row whose
     * status changed and is now cancelled gets a cancel notice. Every notice for a delivery uses
     * id.hashCode() as its number.
     */
    private fun notifyChanges(old: List<Delivery>, new: List<Delivery>) {
        val oldById = old.associateBy { it.id }
        for (delivery in new) {
            val previous = oldById[delivery.id]
            if (previous == null &&
                delivery.deliveryStatus != DeliveryStatus.CANCELLED &&
                DeliveryWorkflow.category(delivery.deliveryStatus) != DeliveryCategory.COMPLETED
            ) {
                app.notifier.show(
                    Notifier.CH_ASSIGN, delivery.id.hashCode(),
                    "New delivery assigned",
                    "Order ${delivery.orderNumber} has been assigned to you.",
                    delivery.id,
                )
            } else if (previous != null &&
                previous.status != delivery.status &&
                delivery.deliveryStatus == DeliveryStatus.CANCELLED
            ) {
                app.notifier.show(
                    Notifier.CH_UPDATES, delivery.id.hashCode(),
                    "Order cancelled",
                    "Order ${delivery.orderNumber} was cancelled by LightGrab.",
                    delivery.id,
                )
            }
        }
        // A previously new or active assignment that is no longer in this courier's list.
        val newIds = new.map { it.id }.toSet()
        // Old rows missing from the new list count as removed only if their category was NEW or
        // ACTIVE, so finished orders drop silently.
        val removed = old.filter {
            it.id !in newIds && DeliveryWorkflow.category(it.deliveryStatus)
                .let { c -> c == DeliveryCategory.NEW || c == DeliveryCategory.ACTIVE }
        }
        for (delivery in removed) {
            // Removal notices pass null where the other two pass delivery.id.
            app.notifier.show(
                Notifier.CH_UPDATES, delivery.id.hashCode(),
                "Assignment changed",
                "Order ${delivery.orderNumber} is no longer assigned to you.",
                null,
            )
        }
    }

    /**
     * Cancels the live and polling jobs when the ViewModel is cleared.
     */
    override fun onCleared() = stop()
}
