/*
 * Fixed composable lambdas for the rows of the earnings screen's lazy list: a header, a loading
 * indicator, a "Payment history" title and two distinct empty states. Each is built once when the
 * object is first used. The caller picks which rows to emit. These rows hold only static text and
 * icons, so they take no parameters.
 */
package store.lightgrab.courier.ui.earnings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import store.lightgrab.courier.ui.components.EmptyState
import store.lightgrab.courier.ui.components.LoadingState
import store.lightgrab.courier.ui.components.ScreenHeader

internal object ComposableSingletonsEarningsScreen {
    @JvmField
    val header: @Composable LazyItemScope.() -> Unit = { ScreenHeader("Earnings", "Recorded by LightGrab. You can't edit these figures.") }

    /**
     * The 32.dp padding surrounds the loading indicator on every side.
     */
    @JvmField
    val loading: @Composable LazyItemScope.() -> Unit = { LoadingState(Modifier.padding(32.dp)) }

    /**
     * This text says pay isn't set up at all, while noPayments says there are simply no payments
     * yet.
     */
    @JvmField
    val notSetUp: @Composable LazyItemScope.() -> Unit = { EmptyState(title = "Courier pay isn't recorded yet", message = "LightGrab hasn't set up courier compensation in the system. Your pay will show here once Office records it.", icon = Icons.Outlined.AccountBalanceWallet) }

    /**
     * The 20.dp horizontal padding sets the title's inset from the list's edges.
     */
    @JvmField
    val historyTitle: @Composable LazyItemScope.() -> Unit = { Text(text = "Payment history", modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp), style = MaterialTheme.typography.titleLarge) }

    /**
     * Unlike notSetUp, this empty state is given no icon.
     */
    @JvmField
    val noPayments: @Composable LazyItemScope.() -> Unit = { EmptyState("No payments yet", "Compensation for completed deliveries will be listed here.") }
}
