/*
 * Renders a courier's profile as one scrolling column of cards built from a Courier, and hands
 * settings and support actions to system apps through intents. The identity header, account
 * details and optional vehicle card read only from the passed Courier and AppConfig. Sign-out
 * takes two steps: the button only sets the local confirm flag, and the dialog shown while that
 * flag is true calls onSignOut. openSupport chooses a dial or mailto intent from AppConfig and
 * discards any failure to launch it.
 */
package store.lightgrab.courier.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.core.AppConfig
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.ui.components.Avatar
import store.lightgrab.courier.ui.components.LabelValue
import store.lightgrab.courier.ui.components.SecondaryButton
import store.lightgrab.courier.ui.components.SectionCard

@Composable
fun ProfileScreen(courier: Courier, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so an open confirmation dialog closes if
    // the activity is recreated.
    var confirm by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Identity header
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // When account is null the photo URL passed is null, and the name may be null too.
            Avatar(courier.account?.photoUrl, courier.fullName, size = 96.dp)
            Spacer(Modifier.height(10.dp))
            // fullName is nullable, so a courier with no name shows the literal "Courier".
            Text(courier.fullName ?: "Courier", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Courier ID ${courier.courierCode}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        SectionCard {
            Column {
                Text("Account", style = MaterialTheme.typography.titleMedium)
                LabelValue("Phone", courier.phone)
                LabelValue("Email", courier.email)
                // Only the first character is uppercased and the rest is left as stored, so
                // "active" becomes "Active" and "pending_review" becomes "Pending_review".
                LabelValue(
                    "Account status",
                    courier.accountStatus
                        .replaceFirstChar { it.uppercase() },
                )
                LabelValue("Role", "LightGrab courier · approved by Admin")
                Text(
                    "To change these details or your approval, contact LightGrab Office.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The whole vehicle and emergency card is omitted when the courier has no account, rather
        // than shown with empty rows.
        courier.account?.let { account ->
            SectionCard {
                Column {
                    Text("Vehicle & emergency contact", style = MaterialTheme.typography.titleMedium)
                    // listOfNotNull drops null parts before joining. For example, ("Bike", null)
                    // gives "Bike", and (null, null) gives "", which ifBlank turns into null for
                    // LabelValue. An empty-string part is kept, so ("", "AB12") gives " · AB12".
                    LabelValue(
                        "Vehicle",
                        listOfNotNull(account.vehicleType, account.vehiclePlate).joinToString(" · ").ifBlank { null },
                    )
                    LabelValue(
                        "Emergency contact",
                        listOfNotNull(account.emergencyContactName, account.emergencyContactPhone)
                            .joinToString(" · ").ifBlank { null },
                    )
                }
            }
        }

        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Notifications", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Choose which alerts ring, vibrate or stay silent.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                SecondaryButton(
                    "Notification settings",
                    {
                        // EXTRA_APP_PACKAGE set to this app's package name opens this app's own
                        // notification page rather than the global list. The launch is not wrapped
                        // in runCatching the way openSupport's is.
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Outlined.NotificationsActive,
                )
            }
        }

        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("About", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Orders are assigned by LightGrab Office.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Help & support", style = MaterialTheme.typography.titleMedium)
                // The call button appears only when a support phone is configured, but the email
                // button below is always shown.
                if (AppConfig.supportPhone.isNotBlank()) {
                    SecondaryButton(
                        "Call LightGrab Office",
                        { openSupport(context, phone = true) },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Outlined.Phone,
                    )
                }
                SecondaryButton(
                    "Email ${AppConfig.supportEmail}",
                    { openSupport(context, phone = false) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Outlined.Email,
                )
            }
        }

        // Only raises the confirm flag, and the actual sign-out waits for the dialog.
        SecondaryButton(
            "Sign out",
            { confirm = true },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Outlined.Logout,
        )
        Text(
            "LightGrab Courier 1.0.0 (1)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }

    if (confirm) {
        // Dismissing by back press or an outside tap only clears the flag. Confirming clears it
        // before calling onSignOut, so the dialog does not reappear if this screen stays composed.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Sign out?") },
            text = { Text("You can sign back in anytime with your phone number.") },
            confirmButton = {
                TextButton(onClick = { confirm = false; onSignOut() }) { Text("Sign out") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Passing phone = true while supportPhone is blank falls back to the email intent, which matches
 * the button check in ProfileScreen.
 */
fun openSupport(context: Context, phone: Boolean) {
    val intent = if (phone && AppConfig.supportPhone.isNotBlank()) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${AppConfig.supportPhone}"))
    } else {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the subject is
        // preset.
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppConfig.supportEmail}"))
            .putExtra(Intent.EXTRA_SUBJECT, "LightGrab Courier support")
    }
    // Any exception from startActivity, such as no app handling the intent, is caught and dropped,
    // so the tap simply does nothing.
    runCatching { context.startActivity(intent) }
}
