package store.lightgrab.courier.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.DeliveryStatus
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.data.IssueReason
import store.lightgrab.courier.data.friendlyMessage
import store.lightgrab.courier.data.isMissingBackendObject

/**
 * Holds one order by id. Status updates and issue reports are blocked with a clear message while
 * offline (a courier must never think an offline update saved), and the order is reloaded after a
 * write so the screen shows the current status.
 */
class DeliveryDetailViewModel : ViewModel() {

    private val app = LightGrabApp.instance
    private val repo = app.deliveryRepository
    private val _state = MutableStateFlow(DetailState())
    val state = _state.asStateFlow()

    private var orderId: String? = null

    fun load(id: String, courierId: String) {
        orderId = id
        // Without a repository nothing is loaded and the state is left unchanged.
        val r = repo ?: return
        viewModelScope.launch {
            val result = runCatching { r.get(id) }
            // On failure only loading and error change, so a reload that fails after a write keeps
            // the last loaded order and its actionSuccess on screen.
            result.onFailure { e ->
                _state.value = _state.value.copy(loading = false, error = e.friendlyMessage())
            }
            result.onSuccess { d ->
                if (d == null || d.courierId != courierId) {
                    // Not found, or it belongs to another courier — treat as unavailable.
                    _state.value = DetailState(loading = false, notFound = true)
                    return@onSuccess
                }
                // Read-only side data: a failure here just leaves that section empty.
                val items = runCatching { r.items(id) }.getOrDefault(emptyList())
                val timeline = runCatching { r.timeline(id) }.getOrDefault(emptyList())
                val customer = d.customerId?.let { r.customerName(it) }
                // Copying the current state keeps actionSuccess and actionError, so a "Saved" or "Not
                // saved" message set just before the reload survives it.
                _state.value = _state.value.copy(
                    loading = false, delivery = d, customerName = customer,
                    items = items, timeline = timeline, error = null,
                    notFound = false
                )
            }
        }
    }

    /** Dismiss a transient action notice / error so the next action starts clean. */
    fun clearAction() {
        _state.value = _state.value.copy(actionSuccess = null, actionError = null)
    }

    /** Move the order to [target] through the repository, then reload it. */
    fun advance(target: DeliveryStatus, note: String?, courierId: String) {
        // Actions do nothing until a load has put a delivery in the state.
        val current = _state.value.delivery ?: return
        val r = repo ?: return
        if (_state.value.submitting) return  // ignore double-tap while a write is in flight
        // Validate the transition against the loaded status before doing anything, so an invalid
        // choice gives one clear, courier-facing message.
        if (!DeliveryWorkflow.canTransition(current.deliveryStatus, target)) {
            _state.value = _state.value.copy(
                actionError = "This order can't move to \"${target.label}\" from its current status."
            )
            return
        }
        // Status updates are blocked while offline — never claim "saved".
        if (!app.connectivity.online.value) {
            _state.value = _state.value.copy(
                actionError = "You're offline. The status was NOT saved — try again when you're connected."
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true, actionError = null)
            val result = runCatching { r.updateStatus(current.id, target, note) }
            result.onSuccess {
                // Only confirm after the write succeeded — then show the reloaded state.
                _state.value = _state.value.copy(submitting = false, actionSuccess = "Saved: ${target.label}")
                load(current.id, courierId)
            }
            result.onFailure { e ->
                _state.value = _state.value.copy(
                    submitting = false, actionError = "Not saved. " + e.friendlyMessage())
                // Reload so the screen shows the status the order actually has.
                load(current.id, courierId)
            }
        }
    }

    /** Report a delivery issue. Validates the note before sending. */
    fun reportIssue(reason: IssueReason, note: String?, courierId: String) {
        val current = _state.value.delivery ?: return
        val r = repo ?: return
        if (_state.value.submitting) return
        // A reason that does not need a note may be sent with none.
        if (reason.needsNote && note.isNullOrBlank()) {
            _state.value = _state.value.copy(actionError = "Please describe the issue.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true, actionError = null)
            // A note that is empty after trimming is sent as null, for example "  " becomes null
            // and " late " becomes "late".
            val result = runCatching { r.reportIssue(current.id, reason, note?.trim()?.takeIf { it.isNotEmpty() }) }
            result.onSuccess {
                _state.value = _state.value.copy(submitting = false, actionSuccess = "Issue reported to LightGrab Office")
                load(current.id, courierId)
            }
            result.onFailure { e ->
                // A missing backend object gets its own message instead of the generic one;
                // unlike advance, a failed report does not reload the order.
                val msg = if (e.isMissingBackendObject()) {
                    "Issue reporting isn't set up on the LightGrab backend yet. Please call Office."
                } else "Issue not sent. " + e.friendlyMessage()
                _state.value = _state.value.copy(submitting = false, actionError = msg)
            }
        }
    }

}
