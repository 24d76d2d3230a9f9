/*
 * Compose building blocks for status feedback: a toned message strip, an offline warning built on
 * it, and centred placeholders for empty, failed and loading content. Banner maps its tone to a
 * background colour, a tint and an icon in one step. Every piece draws from Brand colours and
 * Material typography. None of them holds state: callers decide when each one shows, and they pass
 * in the dismiss and retry callbacks.
 */
package store.lightgrab.courier.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.ui.theme.Brand

/**
 * A rounded, tinted message strip. With [onDismiss] it gets a close button that calls it.
 */
@Composable
fun Banner(
    text: String,
    tone: BannerTone,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // Each tone sets background, tint and icon together. For example, Error lays full-strength
    // danger text over the same colour at 10% alpha.
    val (bg, fg, icon) = when (tone) {
        BannerTone.Warning -> Triple(Brand.creamDeep, Brand.navy, Icons.Outlined.WarningAmber)
        BannerTone.Error -> Triple(Brand.danger.copy(alpha = 0.10f), Brand.danger, Icons.Outlined.ErrorOutline)
        BannerTone.Info -> Triple(Brand.leafSoft, Brand.forest, Icons.Outlined.Info)
    }
    // The end padding shrinks to 2dp when there is a close button, since the 36dp button already
    // leaves space around its icon.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = if (onDismiss == null) 14.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = fg)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the leftover width and wrap, which keeps the close button
        // pinned at the end.
        Text(text, Modifier.weight(1f), color = fg, style = MaterialTheme.typography.bodyMedium)
        if (onDismiss != null) {
            // A fixed 36dp button keeps the strip compact while still giving a tappable target.
            IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Outlined.Close, contentDescription = "Dismiss", tint = fg)
            }
        }
    }
}

/** A warning strip while offline; nothing at all while online. */
@Composable
fun OfflineBanner(online: Boolean) {
    // Online, nothing is composed at all, so the strip's padding disappears as well.
    if (!online) {
        Banner(
            "You're offline. Changes can't be saved until you're back online.",
            BannerTone.Warning,
            Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        )
    }
}

/** Centered icon, title and explanation for a list with nothing in it. */
@Composable
fun EmptyState(
    title: String,
    message: String,
    icon: ImageVector = Icons.Outlined.Inbox,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 64dp circle in the soft leaf colour frames a 30dp icon.
        Box(Modifier.size(64.dp).clip(CircleShape).background(Brand.leafSoft), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(30.dp), tint = Brand.forest)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** A failed load: the message and a "Try again" button calling [onRetry]. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is decorative; the message text says what failed.
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(40.dp), tint = Brand.danger)
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        // This button has no busy state, so each tap calls onRetry again.
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.forest, contentColor = Brand.white),
        ) { Text("Try again") }
    }
}

/** A centered spinner. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // The box fills the width and centres the spinner, so it sits mid-row whatever the parent's
    // alignment.
    Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Brand.forest)
    }
}
