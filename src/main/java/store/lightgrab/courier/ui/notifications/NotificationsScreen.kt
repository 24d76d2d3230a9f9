/*
 * Shows the courier's notifications under a header whose "Mark all read" action appears only while
 * state.unread is above zero. NotificationsScreen picks a spinner, a full-screen error, or a
 * pull-to-refresh list sorted newest first. NotificationRow draws one card and sends a tap on it
 * to onOpenNotification with that notification. Marking as read and reloading happen only through
 * the callbacks; the screen just reads the state.
 */
package store.lightgrab.courier.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.core.Format
import store.lightgrab.courier.data.CourierNotification
import store.lightgrab.courier.ui.components.Banner
import store.lightgrab.courier.ui.components.BannerTone
import store.lightgrab.courier.ui.components.EmptyState
import store.lightgrab.courier.ui.components.ErrorState
import store.lightgrab.courier.ui.components.LoadingState
import store.lightgrab.courier.ui.components.ScreenHeader
import store.lightgrab.courier.ui.components.SectionCard
import store.lightgrab.courier.ui.theme.Brand

/** The "Alerts" tab: the courier's notifications, newest first, unread ones marked with a dot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    state: NotificationsState,
    onMarkAllRead: () -> Unit,
    onOpenNotification: (CourierNotification) -> Unit,
    onRefresh: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ScreenHeader("Alerts", "Updates from LightGrab Office") }
            // The unread count comes from the state, not from counting items with readAt null.
            if (state.unread > 0) {
                TextButton(onClick = onMarkAllRead, Modifier.padding(end = 12.dp)) { Text("Mark all read", color = Brand.forest) }
            }
        }
        when {
            // While loading is set, the spinner replaces the list even if items are already held.
            state.loading -> LoadingState()
            // An error fills the screen only when there is nothing to list; with items present it
            // becomes the banner at the top of the list instead.
            state.error != null && state.items.isEmpty() -> ErrorState(state.error, onRetry = onRefresh)
            // The state has no refreshing flag, so the indicator only shows while pulling.
            else -> PullToRefreshBox(isRefreshing = false, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                // Timestamps are ISO-8601 UTC text, so sorting the text sorts by time.
                val shown = state.items.sortedByDescending { it.createdAt }
                // Rows are keyed by id, so each row keeps its identity when the sort order
                // changes; ids must be unique, because LazyColumn rejects duplicate keys.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The banner is the first item, so it scrolls away with the list.
                    state.error?.let { message ->
                        item { Banner(message, BannerTone.Error, Modifier.padding(horizontal = 20.dp)) }
                    }
                    // The empty state sits inside the list, so pulling to refresh still works when
                    // there are no alerts.
                    if (shown.isEmpty()) {
                        item {
                            EmptyState(
                                "No alerts yet",
                                "Order updates and messages from Office will show up here.",
                                Icons.Outlined.NotificationsNone,
                            )
                        }
                    }
                    items(shown, key = { it.id }) { n -> NotificationRow(n) { onOpenNotification(n) } }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: CourierNotification, onClick: () -> Unit) {
    // A notification is unread until it has a readAt time.
    val unread = n.readAt == null
    // clip comes before clickable, so the touch ripple stays inside the rounded corners.
    SectionCard(
        Modifier
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        14.dp,
    ) {
        Row {
            // The dot keeps its space when read, so titles stay aligned.
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(if (unread) Brand.forest else Color.Transparent, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Unread titles are bold and read ones are normal, alongside the dot.
                Text(
                    n.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                )
                // A null body adds no line; an empty one still adds a Text.
                n.body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // The raw createdAt text is formatted for display here; sorting uses the raw text.
                Text(
                    Format.dateTime(n.createdAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
