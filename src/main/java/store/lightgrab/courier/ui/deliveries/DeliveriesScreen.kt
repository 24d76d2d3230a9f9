/*
 * Renders the courier's deliveries tab entirely from the DeliveriesState it is given and hands
 * refresh, open and lookup back to the caller through callbacks. Only two values live here: the
 * selected category chip and the typed order number, both saved across configuration changes. The
 * body picks one of three branches. It shows a loading placeholder, or a full-screen error when
 * there are no items, or else the selected category's list inside pull-to-refresh. A successful
 * order lookup reaches onOpen, the same path as tapping a card.
 */
package store.lightgrab.courier.ui.deliveries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.ui.components.Banner
import store.lightgrab.courier.ui.components.BannerTone
import store.lightgrab.courier.ui.components.EmptyState
import store.lightgrab.courier.ui.components.ErrorState
import store.lightgrab.courier.ui.components.LoadingState
import store.lightgrab.courier.ui.components.ScreenHeader

/**
 * Chip label text, combined with the live count so a chip reads, for example, "Active (3)".
 */
private val labels =
    mapOf(
        DeliveryCategory.NEW to "New",
        DeliveryCategory.ACTIVE to "Active",
        DeliveryCategory.COMPLETED to "Completed",
        DeliveryCategory.CANCELLED to "Cancelled",
    )

/**
 * The "Deliveries" tab — the orders assigned to this courier, grouped by category chips
 * (New/Active/Completed/Cancelled), with pull-to-refresh and an order-number lookup.
 */
@Composable
fun DeliveriesScreen(
    state: DeliveriesState,
    /** Preferred initial chip; when null one is picked from the current state. */
    initial: DeliveryCategory?,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
    onLookup: (orderNumber: String, onOrder: (String) -> Unit) -> Unit,
) {
    // Initial chip: preferred > Active if there's anything in Active > New.
    // Saved per preferred chip, so a Home quick link to another category isn't overridden by the
    // chip restored from the tab's last visit.
    var selected by rememberSaveable(key = "chip-$initial") {
        // This runs only when nothing is saved under the current key, so state is read once. With
        // initial null and two active orders the chip starts on ACTIVE, and it stays there even if
        // the active list later empties.
        mutableStateOf(
            initial
                ?: if (state.byCategory(DeliveryCategory.ACTIVE).isNotEmpty()) DeliveryCategory.ACTIVE else DeliveryCategory.NEW,
        )
    }
    // Not keyed on initial, so the typed number is kept when a quick link changes the preferred
    // chip.
    var orderNo by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Deliveries", "Orders LightGrab Office has assigned to you")

        // Order-number jump; a found order is opened like a tapped card.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = orderNo,
                onValueChange = { orderNo = it.uppercase() },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Order #") },
            )
            Button(
                onClick = { onLookup(orderNo) { onOpen(it) } },
                modifier = Modifier.alignByBaseline(),
            ) { Text("Open") }
        }
        // Shown independently of the loading and list branches, so a lookup failure stays visible
        // whatever the list is doing.
        state.lookupError?.let { Banner(it, BannerTone.Error, Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }

        // Category chips.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per enum entry in declaration order. Counts come from state.count, not from
            // the size of the list currently shown.
            items(DeliveryCategory.entries) { c ->
                FilterChip(
                    selected = selected == c,
                    onClick = { selected = c },
                    label = { Text("${labels[c]} (${state.count(c)})") },
                )
            }
        }

        when {
            // Loading wins over everything, including an existing error or items.
            state.loading -> LoadingState()
            // An error takes over the screen only when there is nothing to show. With items
            // present, the error becomes a banner above the list so the existing orders stay
            // usable.
            state.error != null && state.items.isEmpty() ->
                ErrorState(state.error, onRetry = onRefresh)
            else ->
                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Recomputed on each recomposition, so switching chips or a new state
                    // immediately changes the list.
                    val shown = state.byCategory(selected)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // As the first lazy item the banner scrolls away with the list rather than
                        // staying pinned.
                        state.error?.let { message -> item { Banner(message, BannerTone.Error) } }
                        if (shown.isEmpty()) {
                            item {
                                // The empty message still sits inside the refresh box, so the
                                // courier can pull to refresh from an empty category.
                                EmptyState(
                                    title =
                                        when (selected) {
                                            DeliveryCategory.NEW -> "No new assignments"
                                            DeliveryCategory.ACTIVE -> "Nothing in progress"
                                            DeliveryCategory.COMPLETED -> "No completed deliveries yet"
                                            DeliveryCategory.CANCELLED -> "No cancelled orders"
                                        },
                                    message = "When Office assigns you an order it shows up here straight away.",
                                )
                            }
                        }
                        // Keying by id keeps each card's identity across refreshes. Compose
                        // rejects duplicate keys, so ids must be unique within a category.
                        items(shown, key = { it.id }) { d -> DeliveryCard(d, { onOpen(d.id) }) }
                    }
                }
        }
    }
}
