package store.lightgrab.courier.ui.earnings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import store.lightgrab.courier.LightGrabApp
import store.lightgrab.courier.data.friendlyMessage

internal class EarningsViewModel : ViewModel() {
    val state = MutableStateFlow<EarningsUi>(EarningsUi.Loading)

    fun load(courierId: String) {
        // With no repository, the state is left as it was, which is Loading on first call.
        val repo = LightGrabApp.instance.earningsRepository ?: return
        // Reset first so a reload shows Loading rather than the previous result or error.
        state.value = EarningsUi.Loading
        viewModelScope.launch {
            state.value =
                runCatching { repo.load(courierId) }.fold(
                    onSuccess = { EarningsUi.Loaded(it) },
                    onFailure = { EarningsUi.Error(it.friendlyMessage()) },
                )
        }
    }
}
