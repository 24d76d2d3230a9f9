/*
 * Renders one delivery as a tappable card. DeliveryCard reads the status colours once, then lays
 * out a coloured strip beside a column of order number and status pill, address, item count,
 * payment summary and update time. Each icon-and-text row goes through IconLine, and the payment
 * text comes from paymentLabel. The card holds no state and passes every tap to the caller's
 * onClick.
 */
package store.lightgrab.courier.ui.deliveries

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke

import store.lightgrab.courier.core.Format
import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.ui.components.StatusPill
import store.lightgrab.courier.ui.components.statusColors
import store.lightgrab.courier.ui.theme.Brand

/** One-line summary of the order payment method and current payment status. */
fun paymentLabel(d: Delivery): String {
    // Known method codes map to fixed wording, null shows a dash, and any other code is shown as
    // its raw string.
    val method = when (d.paymentMethod) {
        "cash" -> "Cash"
        "paystack" -> "Card / transfer"
        "wallet" -> "Wallet"
        null -> "—"
        else -> d.paymentMethod
    }
    // Status codes map the same way: listed codes get wording, null a dash, and unknown codes pass
    // through unchanged.
    val status = when (d.paymentStatus) {
        "paid" -> "Paid"
        "pending" -> "Pending"
        "unpaid" -> "Unpaid"
        "failed" -> "Failed"
        "refunded" -> "Refunded"
        "awaiting_amount" -> "Awaiting amount"
        null -> "—"
        else -> d.paymentStatus
    }
    // For example, method "paystack" with status "awaiting_amount" gives "Card / transfer ·
    // Awaiting amount", and both null gives "— · —".
    return "$method · $status"
}

/** A delivery card: order, status, destination, items, payment, last update. */
@Composable
fun DeliveryCard(
    d: Delivery,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = statusColors(d.deliveryStatus)
    // The clip comes before clickable, so the click ripple is drawn inside the same 22.dp rounded
    // corners that the Surface shape uses.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row {
            // Slim status accent strip; the pill still states the status in words.
            Box(
                Modifier
                    .width(6.dp)
                    .height(132.dp)
                    .background(if (status.bg == Brand.navy) Brand.leaf else status.fg),
            )

            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight makes the order number take all width the pill leaves, which
                    // pushes the pill to the row's end.
                    Text(
                        "#${d.orderNumber}",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    StatusPill(d.deliveryStatus)
                }
                // ifBlank replaces both empty and whitespace-only addresses with the fallback
                // text.
                IconLine(
                    icon = Icons.Outlined.LocationOn,
                    text = d.fullAddress.ifBlank { "No address on the order" },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null item count is shown as 0.
                    IconLine(Icons.Outlined.Inventory2, "${d.itemCount ?: 0} items")
                    IconLine(Icons.Outlined.Payments, paymentLabel(d))
                }
                Text(
                    "Updated ${Format.dateTime(d.updatedAt)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws a small forest-tinted icon followed by one line of text.
 */
@Composable
fun IconLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the icon as decorative, so the text beside it carries
        // the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint = Brand.forest)
        Spacer(Modifier.width(6.dp))
        // The text is limited to one line with an ellipsis, so a long address or payment label is
        // cut off instead of growing the card.
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
