/*
 * Renders a courier's earnings screen as one lazy list. Two tiles count completed deliveries from
 * the passed-in deliveries state, and the view model's state flow picks what follows them: a
 * loading item, an error with retry, a not-set-up notice, or paid and pending totals with one row
 * per payout. The view model is asked to load on entry, when the courier id changes, and on retry.
 * Tile gives every figure the same card layout.
 */
package store.lightgrab.courier.ui.earnings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.core.Format
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.EarningsResult
import store.lightgrab.courier.ui.components.ErrorState
import store.lightgrab.courier.ui.components.ListRow
import store.lightgrab.courier.ui.components.SectionCard
import store.lightgrab.courier.ui.components.StatusChip
import store.lightgrab.courier.ui.deliveries.DeliveriesState

@Composable
internal fun EarningsScreen(
    courierId: String,
    deliveries: DeliveriesState,
    vm: EarningsViewModel = viewModel(),
) {
    // Keyed on courierId, so load reruns only when the id changes, not on every recomposition.
    LaunchedEffect(courierId) { vm.load(courierId) }
    val ui by vm.state.collectAsState()

    val completed = deliveries.byCategory(DeliveryCategory.COMPLETED)
    // Window of the last 7 days including today
    val cutoff = LocalDate.now(AppConfig.zone).minusDays(6)
    val thisWeek = completed.count { d ->
        val day = Format.parse(d.deliveredAt ?: d.updatedAt)?.toLocalDate()
        // Only a lower bound is checked, so a date after today also counts.
        day != null && !day.isBefore(cutoff)
    }

    LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletonsEarningsScreen.header)
        item {
            Row(
                Modifier.padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Tile("Completed deliveries", completed.size.toString(), Modifier.weight(1f))
                Tile("Last 7 days", thisWeek.toString(), Modifier.weight(1f))
            }
        }
        // Binding the state to s lets the branches read message and result through smart casts.
        when (val s = ui) {
            EarningsUi.Loading -> item(content = ComposableSingletonsEarningsScreen.loading)
            is EarningsUi.Error -> item {
                ErrorState(s.message, onRetry = { vm.load(courierId) })
            }
            is EarningsUi.Loaded -> when (val r = s.result) {
                EarningsResult.NotSetUp -> item(content = ComposableSingletonsEarningsScreen.notSetUp)
                is EarningsResult.Available -> {
                    val rows = r.items
                    // Any status other than exactly "paid" goes to pending, so every row lands in
                    // one of the two sums. Rows of 500 paid, 300 pending and 200 failed give paid
                    // 500 and pending 500.
                    val paid = rows.filter { it.status == "paid" }.sumOf { it.amount }
                    val pending = rows.filter { it.status != "paid" }.sumOf { it.amount }
                    item {
                        Row(
                            Modifier.padding(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Tile("Paid", Format.naira(paid), Modifier.weight(1f))
                            Tile("Pending", Format.naira(pending), Modifier.weight(1f))
                        }
                    }
                    item(content = ComposableSingletonsEarningsScreen.historyTitle)
                    // The empty notice stands in for the history. items then adds nothing for an
                    // empty list.
                    if (rows.isEmpty()) item(content = ComposableSingletonsEarningsScreen.noPayments)
                    // Rows are keyed by id so they keep their identity across updates. LazyColumn
                    // rejects duplicate keys, so ids must be unique.
                    items(rows, key = { it.id }) { e ->
                        ListRow {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // A payout with no reference is titled "Payout".
                                Text(e.reference ?: "Payout", style = MaterialTheme.typography.bodyLarge)
                                StatusChip(e.status)
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // The date shown is the first non-null of cycleStart, paidAt and
                                // createdAt.
                                Text(
                                    Format.date(e.cycleStart ?: e.paidAt ?: e.createdAt),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(Format.naira(e.amount), style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the value above its label inside a card. The caller passes a weighted modifier, so two
 * tiles in a row split its width evenly.
 */
@Composable
private fun Tile(label: String, value: String, modifier: Modifier) {
    SectionCard(modifier, padding = 16.dp) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(value, style = MaterialTheme.typography.headlineSmall)
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
