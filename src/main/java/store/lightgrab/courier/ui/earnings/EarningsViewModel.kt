/*
 * Loads a courier's earnings from the app-wide repository and publishes the outcome through state,
 * which starts as Loading. Each load call cancels any earlier fetch before it starts a new one.
 */
package store.lightgrab.courier.ui.earnings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.friendlyMessage

internal class EarningsViewModel : ViewModel() {
    val state = MutableStateFlow<EarningsUi>(EarningsUi.Loading)
    private var job: Job? = null

    fun load(courierId: String) {
        // With no repository, load returns at once and state keeps its current value.
        val repo = LightGrabApp.instance.earningsRepository ?: return
        state.value = EarningsUi.Loading
        // A newer load replaces a running one, so a late result can't overwrite it.
        job?.cancel()
        job = viewModelScope.launch {
            val ui =
                runCatching { repo.load(courierId) }.fold(
                    onSuccess = { EarningsUi.Loaded(it) },
                    onFailure = { EarningsUi.Error(it.friendlyMessage()) },
                )
            // A job cancelled by a newer load never publishes its outcome.
            if (isActive) state.value = ui
        }
    }
}
