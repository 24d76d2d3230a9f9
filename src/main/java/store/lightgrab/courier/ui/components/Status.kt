package store.lightgrab.courier.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.data.DeliveryCategory
import store.lightgrab.courier.data.DeliveryStatus
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.ui.theme.Brand

/**
 * One colour pair per delivery category. Out for delivery (the only ACTIVE status) is the navy
 * pill; DeliveryCard relies on bg == Brand.navy to pick its leaf accent.
 */
fun statusColors(status: DeliveryStatus): StatusColors = when (DeliveryWorkflow.category(status)) {
    DeliveryCategory.NEW -> StatusColors(Brand.creamDeep, Brand.navy)
    DeliveryCategory.ACTIVE -> StatusColors(Brand.navy, Brand.white)
    DeliveryCategory.COMPLETED -> StatusColors(Brand.leafSoft, Brand.forest)
    DeliveryCategory.CANCELLED -> StatusColors(Brand.danger.copy(alpha = 0.12f), Brand.danger)
}

/** The delivery status in words on its category colours. */
@Composable
fun StatusPill(status: DeliveryStatus) = Pill(status.label, statusColors(status))

/** An earning's status: "paid", "pending", or any other value shown capitalised in grey. */
@Composable
fun StatusChip(status: String) = when (status) {
    "paid" -> Pill("Paid", StatusColors(Brand.leafSoft, Brand.forest))
    "pending" -> Pill("Pending", StatusColors(Brand.creamDeep, Brand.navy))
    else -> Pill(status.replaceFirstChar { it.uppercase() }, StatusColors(Brand.muted.copy(alpha = 0.15f), Brand.navySoft))
}

@Composable
private fun Pill(text: String, colors: StatusColors) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(colors.bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = colors.fg,
        style = MaterialTheme.typography.labelMedium,
    )
}
