/*
 * Renders one assigned order from a DetailState and turns the courier's taps into callback calls.
 * DeliveryDetailScreen tests the state in a fixed order to choose spinner, not-found, error or the
 * body. DetailBody asks DeliveryWorkflow which step comes next and which buttons the current
 * status allows. Two local flags open the confirm-delivery and report-problem dialogs; each dialog
 * keeps its own entries in remembered state and passes them to onAdvance or onReportIssue when
 * confirmed. The private composables at the end draw item rows, checkbox lines and small muted
 * text.
 */
package store.lightgrab.courier.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.core.Format
import store.lightgrab.courier.data.Delivery
import store.lightgrab.courier.data.DeliveryStatus
import store.lightgrab.courier.data.DeliveryWorkflow
import store.lightgrab.courier.data.IssueReason
import store.lightgrab.courier.data.OrderItem
import store.lightgrab.courier.location.LocationTrackingService
import store.lightgrab.courier.ui.components.Banner
import store.lightgrab.courier.ui.components.BannerTone
import store.lightgrab.courier.ui.components.EmptyState
import store.lightgrab.courier.ui.components.ErrorState
import store.lightgrab.courier.ui.components.LabelValue
import store.lightgrab.courier.ui.components.LoadingState
import store.lightgrab.courier.ui.components.PrimaryButton
import store.lightgrab.courier.ui.components.SecondaryButton
import store.lightgrab.courier.ui.components.SectionCard
import store.lightgrab.courier.ui.components.StatusPill
import store.lightgrab.courier.ui.deliveries.paymentLabel
import store.lightgrab.courier.ui.theme.Brand

/**
 * One order: summary, map, payment, the courier's next step, items and timeline. Every write goes
 * through the callbacks; the dialogs here only collect the courier's confirmation or report.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryDetailScreen(
    state: DetailState,
    online: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onAdvance: (DeliveryStatus, String?) -> Unit,
    onReportIssue: (IssueReason, String?) -> Unit,
    onCallCustomer: (Delivery) -> Unit,
    onDismissMessage: () -> Unit,
) {
    // Null until a load succeeds; the title and every branch of the when below test it.
    val d = state.delivery
    Column(Modifier.fillMaxSize()) {
        // The host already pads for the status bar, so the bar takes no insets of its own.
        TopAppBar(
            title = { Text(d?.let { "Order #${it.orderNumber}" } ?: "Order") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // A reload keeps the order on screen, so only a first load shows the spinner.
        when {
            state.loading && d == null -> LoadingState()
            // Checked before the order itself, so a notFound flag replaces even an order that was
            // already loaded.
            state.notFound -> EmptyState(
                "Order unavailable",
                "This order isn't assigned to you, or it no longer exists.",
                Icons.Outlined.SearchOff,
            )
            // Reached only when nothing is loading, the order isn't marked missing and there is
            // still no order, so a null error gets the generic text.
            d == null -> ErrorState(state.error ?: "Couldn't load this order.", onRetry)
            else -> DetailBody(state, d, online, onAdvance, onReportIssue, onCallCustomer, onDismissMessage)
        }
    }
}

/**
 * Lays out a loaded order; the two dialogs come after the scrolling column, so they are drawn over
 * it.
 */
@Composable
private fun DetailBody(
    state: DetailState,
    d: Delivery,
    online: Boolean,
    onAdvance: (DeliveryStatus, String?) -> Unit,
    onReportIssue: (IssueReason, String?) -> Unit,
    onCallCustomer: (Delivery) -> Unit,
    onDismissMessage: () -> Unit,
) {
    // The courier's latest location fix, collected as state so the map recomposes when a new fix
    // arrives; it is handed to MiniMap as me.
    val me by LocationTrackingService.lastFix.collectAsState()
    val status = d.deliveryStatus
    // Null when the status has no further step, and then no primary button is shown.
    val next = DeliveryWorkflow.nextStep(status)
    // Both tests compare exact wire strings, so any other method or payment status counts as not
    // cash or not paid. For example, a cash order whose payment status is "pending" shows the
    // amount to collect.
    val cashOrder = d.paymentMethod == "cash"
    val alreadyPaid = d.paymentStatus == "paid"
    // Null when the order has no total; LabelValue then receives null, and the dialog's cash line
    // leaves out the amount.
    val due = d.totalAmount?.let { Format.naira(it) }
    // Which dialog is open; each dialog clears its own flag on dismiss, cancel and confirm.
    var confirming by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only a warning: none of the buttons below read online.
        if (!online) Banner("You're offline. Status changes need the internet.", BannerTone.Warning)
        // The success and error banners share one dismiss callback.
        state.actionSuccess?.let { Banner(it, BannerTone.Info, onDismiss = onDismissMessage) }
        state.actionError?.let { Banner(it, BannerTone.Error, onDismiss = onDismissMessage) }

        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#${d.orderNumber}", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                StatusPill(status)
            }
            // The name comes from the state, not from the delivery, and falls back to the word
            // "Customer".
            LabelValue("Customer", state.customerName ?: "Customer")
            // A blank address is passed as null rather than as empty text.
            LabelValue("Address", d.fullAddress.ifBlank { null })
        }
        val lat = d.latitude
        val lng = d.longitude
        // The map needs both coordinates; if either one is missing, the map is left out.
        if (lat != null && lng != null) MiniMap(lat, lng, me)

        SectionCard {
            Text("Payment", style = MaterialTheme.typography.titleMedium)
            LabelValue("Method", paymentLabel(d))
            // Uses the same test as askCash in the confirm dialog, so the amount shown here is the
            // amount the dialog asks about.
            if (cashOrder && !alreadyPaid) LabelValue("Collect in cash", due)
        }

        // The courier's actions; all wait while a write is in flight.
        if (next != null) {
            // A step that needs confirmation opens the dialog; any other step advances at once
            // with a null note.
            PrimaryButton(
                DeliveryWorkflow.actionLabel(next),
                { if (DeliveryWorkflow.requiresConfirmation(next)) confirming = true else onAdvance(next, null) },
                busy = state.submitting,
            )
        }
        // Whether this button and the report button appear depends only on the status.
        if (DeliveryWorkflow.canCallCustomer(status)) {
            SecondaryButton(
                "Call customer", { onCallCustomer(d) }, Modifier.fillMaxWidth(),
                icon = Icons.Outlined.Phone, enabled = !state.submitting,
            )
        }
        if (DeliveryWorkflow.canReportIssue(status)) {
            SecondaryButton(
                "Report a problem", { reporting = true }, Modifier.fillMaxWidth(),
                icon = Icons.Outlined.ReportProblem, enabled = !state.submitting,
            )
        }

        SectionCard {
            // The count includes unavailable items, because they are still listed.
            Text("Items (${state.items.size})", style = MaterialTheme.typography.titleMedium)
            if (state.items.isEmpty()) Muted("No items listed on this order.")
            state.items.forEach { ItemLine(it) }
        }

        SectionCard {
            Text("Timeline", style = MaterialTheme.typography.titleMedium)
            if (state.timeline.isEmpty()) Muted("No status updates yet.")
            // Entries are drawn in the order the state holds them; nothing is sorted here.
            state.timeline.forEach { e ->
                Row(Modifier.padding(top = 10.dp)) {
                    Box(Modifier.padding(top = 6.dp).size(8.dp).background(Brand.leaf, CircleShape))
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Each entry's status is wire text, turned into a DeliveryStatus only for
                        // its label.
                        Text(DeliveryStatus.fromWire(e.status).label, style = MaterialTheme.typography.titleSmall)
                        // Notes that are null or blank add no line.
                        e.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        Muted(Format.dateTime(e.createdAt))
                    }
                }
            }
        }
    }

    // Also requires next: if the status loses its next step while the dialog is open, the branch
    // leaves composition and its remembered boxes are dropped.
    if (confirming && next != null) {
        // Remembered inside the branch, so reopening the dialog starts with both boxes unticked.
        var handedOver by remember { mutableStateOf(false) }
        var cashCollected by remember { mutableStateOf(false) }
        // Cash is asked about only for unpaid cash orders. The note sent is "Cash collected" only
        // when that box was shown and ticked, and null otherwise. Confirm is enabled by
        // canConfirmDelivery from all four inputs, and it clears confirming before calling
        // onAdvance.
        val askCash = cashOrder && !alreadyPaid
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Confirm delivery") },
            text = {
                Column {
                    CheckLine("Handed over to the customer", handedOver) { handedOver = it }
                    // The formatted amount is added in brackets when due isn't null.
                    if (askCash) CheckLine("Cash collected" + (due?.let { " ($it)" } ?: ""), cashCollected) { cashCollected = it }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        onAdvance(next, if (askCash && cashCollected) "Cash collected" else null)
                    },
                    enabled = DeliveryWorkflow.canConfirmDelivery(handedOver, cashOrder, alreadyPaid, cashCollected),
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
        )
    }

    if (reporting) {
        // Starts at the first IssueReason each time the dialog opens, because it is remembered
        // inside the branch.
        var reason by remember { mutableStateOf(IssueReason.entries.first()) }
        // A blank note is sent as null.
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text("Report a problem") },
            text = {
                Column {
                    // selectableGroup together with selectable rows gives the options radio-group
                    // semantics, so the whole row selects its reason.
                    Column(Modifier.selectableGroup()) {
                        IssueReason.entries.forEach { r ->
                            Row(
                                Modifier.fillMaxWidth().selectable(reason == r, onClick = { reason = r }, role = Role.RadioButton),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null onClick leaves the row as the only tap target for this
                                // option.
                                RadioButton(selected = reason == r, onClick = null)
                                Spacer(Modifier.width(8.dp))
                                Text(r.label, Modifier.padding(vertical = 10.dp))
                            }
                        }
                    }
                    // Free text; nothing here checks it against the chosen reason.
                    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Details") })
                }
            },
            // The view model decides whether the reason needs details, so Send is never blocked here.
            confirmButton = {
                TextButton(onClick = {
                    reporting = false
                    onReportIssue(reason, note.ifBlank { null })
                }) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text("Cancel") } },
        )
    }
}

/** Name and amount of one item; an unavailable one is marked as such. */
@Composable
private fun ItemLine(item: OrderItem) {
    // Whole quantities drop the ".0", so 2.0 kg reads "2 kg" and 1.5 kg stays "1.5 kg".
    val q = item.quantity
    // listOfNotNull drops a null unit, so a quantity of 3.0 with no unit reads "3".
    val amount = listOfNotNull(if (q % 1.0 == 0.0) q.toLong().toString() else q.toString(), item.unit).joinToString(" ")
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.bodyLarge)
            // An unavailable item keeps its row and its amount, with a red label added under the
            // name.
            if (item.isUnavailable) Text("Unavailable", color = Brand.danger, style = MaterialTheme.typography.labelMedium)
        }
        Text(amount, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A labelled checkbox that reports the new checked value through onChange.
 */
@Composable
private fun CheckLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole line toggles, not only the box.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange, role = Role.Checkbox),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null handler keeps the box from becoming a second tap target or semantics node next to
        // the row's toggleable.
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        Text(label, Modifier.padding(vertical = 10.dp))
    }
}

@Composable
private fun Muted(text: String) {
    // Secondary text in the theme's onSurfaceVariant colour and small body style.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
