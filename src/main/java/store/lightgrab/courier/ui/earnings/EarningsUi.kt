/*
 * The three exclusive states of the earnings screen: loading, a loaded repository result, or an
 * error message.
 */
package store.lightgrab.courier.ui.earnings

import store.lightgrab.courier.data.EarningsResult

internal sealed interface EarningsUi {
    data object Loading : EarningsUi

    data class Loaded(
        val result: EarningsResult,
    ) : EarningsUi

    data class Error(
        val message: String,
    ) : EarningsUi
}
