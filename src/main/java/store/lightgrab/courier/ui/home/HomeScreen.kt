/*
 * Builds the courier's home dashboard as a scrolling list of four sections: a navy header with
 * logo, notification bell, profile and three counters; an availability card with tracking banners;
 * the current delivery; and quick links. Everything shown comes in as parameters, and every tap
 * goes back out through a callback, so the screen keeps no state of its own. The counts are worked
 * out from DeliveriesState again on each recomposition. The header stats and the quick-link
 * subtitles share those same counts.
 */
package store.lightgrab.courier.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.core.Format
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.ui.components.Avatar
import store.lightgrab.courier.ui.components.Banner
import store.lightgrab.courier.ui.components.BannerTone
import store.lightgrab.courier.ui.components.BrandLogo
import store.lightgrab.courier.ui.components.SectionCard
import store.lightgrab.courier.ui.deliveries.DeliveriesState
import store.lightgrab.courier.ui.deliveries.DeliveryCard
import store.lightgrab.courier.ui.theme.Brand

@Composable
fun HomeScreen(
    courier: Courier,
    deliveries: DeliveriesState,
    unread: Int,
    trackingActive: Boolean,
    trackingError: String?,
    onToggleOnline: (Boolean) -> Unit,
    onOpenDelivery: (String) -> Unit,
    onOpenCategory: (DeliveryCategory) -> Unit,
    onOpenNotifications: () -> Unit,
    onHelp: () -> Unit,
) {
    // Completed deliveries count as today's when delivered (or, lacking that, last updated) today.
    val completedToday = deliveries.byCategory(DeliveryCategory.COMPLETED).count { Format.isToday(it.deliveredAt ?: it.updatedAt) }
    // Pending counts NEW orders and active counts ACTIVE ones. Both feed the header stats and the
    // "Today's orders" link, so 2 new plus 1 active shows as "3 open".
    val pending = deliveries.byCategory(DeliveryCategory.NEW).size
    val active = deliveries.byCategory(DeliveryCategory.ACTIVE).size

    // Each item block below is one section, spaced 16dp apart. The bottom padding keeps the last
    // quick link off the screen edge.
    LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                    .background(Brush.linearGradient(listOf(Brand.navy, Brand.navySoft)))
                    .padding(top = 20.dp, start = 20.dp, end = 12.dp, bottom = 24.dp),
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 40dp white circle with 4dp padding leaves exactly 32dp, which is the
                        // size passed to BrandLogo.
                        Box(Modifier.size(40.dp).clip(CircleShape).background(Brand.white).padding(4.dp)) {
                            BrandLogo(32.dp)
                        }
                        Spacer(Modifier.width(10.dp))
                        // Weight 1f lets the title take all the leftover width, which pushes the
                        // bell button to the far end of the row.
                        Text("LightGrab Courier", Modifier.weight(1f), color = Brand.white, style = MaterialTheme.typography.titleMedium)
                        IconButton(onClick = onOpenNotifications) {
                            // The badge appears only when unread is above zero, so 0 (or a
                            // negative value) shows a plain bell. The number is printed as given,
                            // with no cap, so 120 shows "120".
                            BadgedBox(badge = {
                                if (unread > 0) Badge(containerColor = Brand.leaf, contentColor = Brand.navy) { Text("$unread") }
                            }) {
                                Icon(Icons.Outlined.Notifications, contentDescription = "Notifications", tint = Brand.white)
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // When the courier has no account, the avatar gets a null photo URL and
                        // only the name to work from.
                        Avatar(courier.account?.photoUrl, courier.fullName, 60.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            // Falls back to "Courier" when fullName is null.
                            Text(courier.fullName ?: "Courier", color = Brand.white, style = MaterialTheme.typography.titleLarge)
                            Text("ID ${courier.courierCode}", color = Brand.cream, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.Verified, null, modifier = Modifier.size(16.dp), tint = Brand.leaf)
                                Spacer(Modifier.width(4.dp))
                                Text("Approved LightGrab courier", color = Brand.leaf, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // The three stats share the row equally through weight 1f. The extra 8dp end
                    // padding adds to the box's 12dp end padding to make 20dp, matching the 20dp
                    // start padding.
                    Row(Modifier.fillMaxWidth().padding(end = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Stat("Completed today", completedToday.toString(), Modifier.weight(1f))
                        Stat("In progress", active.toString(), Modifier.weight(1f))
                        Stat("Waiting", pending.toString(), Modifier.weight(1f))
                    }
                }
            }
        }

        item {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionCard {
                    // This reads as online only when an account exists and its isOnline flag is
                    // true, so a null account shows as offline.
                    val online = courier.account?.isOnline == true
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (courier.onlineSupported) (if (online) "You're online" else "You're offline") else "Availability",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (courier.onlineSupported) "Office sees whether you're available for new orders."
                                else "Office manages courier availability for now.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The switch shows the online value it is given and only reports the
                        // requested change to onToggleOnline. It flips visibly only when the
                        // caller passes back an updated courier. When onlineSupported is false,
                        // the switch is disabled.
                        Switch(
                            checked = online,
                            onCheckedChange = onToggleOnline,
                            enabled = courier.onlineSupported,
                            colors = SwitchDefaults.colors(checkedThumbColor = Brand.white, checkedTrackColor = Brand.forest),
                        )
                    }
                }
                // The info and warning banners are independent, so both can show at once while
                // tracking is active and an error is also present.
                if (trackingActive) Banner("Location sharing is on while you deliver.", BannerTone.Info)
                if (trackingError != null) Banner(trackingError, BannerTone.Warning)
            }
        }

        item {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Current delivery", style = MaterialTheme.typography.titleLarge)
                val current = deliveries.active
                // Branch order matters. Loading wins first. An error replaces the section only
                // when there are no items at all, so cached orders with a failed refresh still
                // show the current delivery. After that, a missing active delivery shows the empty
                // card.
                when {
                    deliveries.loading -> Text("Loading your orders…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    deliveries.error != null && deliveries.items.isEmpty() -> Banner(deliveries.error, BannerTone.Error)
                    current == null -> SectionCard {
                        Text("No delivery in progress right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    else -> DeliveryCard(current, { onOpenDelivery(current.id) })
                }
            }
        }

        item {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The link opens the ACTIVE list whenever at least one delivery is in progress,
                // and otherwise the NEW list. With 0 active and 4 new, it opens NEW and reads "4
                // open".
                QuickLink(Icons.Outlined.MyLocation, "Today's orders", "${pending + active} open") {
                    onOpenCategory(if (active > 0) DeliveryCategory.ACTIVE else DeliveryCategory.NEW)
                }
                // This counts every completed delivery, not just today's, so it can be larger than
                // the header's "Completed today" figure.
                QuickLink(Icons.Outlined.History, "Delivery history", "${deliveries.byCategory(DeliveryCategory.COMPLETED).size} completed") {
                    onOpenCategory(DeliveryCategory.COMPLETED)
                }
                QuickLink(Icons.Outlined.SupportAgent, "Help & support", "Contact LightGrab Office", onHelp)
            }
        }
    }
}

/**
 * Draws one header counter: the value in large white text above a small cream label, on a rounded
 * tile of 8% white so the navy gradient shows through.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.white.copy(alpha = 0.08f))
            .padding(12.dp),
    ) {
        Text(value, color = Brand.white, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = Brand.cream, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws one tappable quick-link row made of an icon circle, a title with a subtitle, and a
 * trailing arrow, inside a SectionCard.
 */
@Composable
private fun QuickLink(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple stays inside the 22dp rounded corners
    // instead of spilling into a square.
    SectionCard(
        Modifier
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 42dp circle with the icon centred, tinted forest on the soft leaf background.
            Box(Modifier.size(42.dp).clip(CircleShape).background(Brand.leafSoft), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = Brand.forest)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The auto-mirrored arrow flips to point left in right-to-left layouts.
            Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = Brand.muted)
        }
    }
}
