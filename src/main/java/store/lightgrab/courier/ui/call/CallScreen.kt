/*
 * Draws a full-screen call interface from a single CallState value. Each state maps to an order
 * label, a status line and a row of action buttons, and every button forwards to a callback the
 * caller supplies. Two effects keyed on the state run beside the layout. One refreshes a clock
 * every second during a call so the elapsed time recomposes, and the other waits after Ended or
 * Failed and then calls onDismiss. RoundButton is the shared circular icon button with a caption,
 * used for answer, decline, mute and hang-up.
 */
package store.lightgrab.courier.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import store.lightgrab.courier.call.CallState
import store.lightgrab.courier.ui.components.BrandLogo
import store.lightgrab.courier.ui.theme.Brand

/**
 * Full-screen call UI: incoming (accept/reject), ringing, in-call (call
 * timer, mute, hang up) and the terminal states.
 */
@Composable
fun CallScreen(
    state: CallState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangUp: () -> Unit,
    onMute: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the live states carry an order number; Ended, Failed and Idle give null, which hides
    // the order line further down.
    val order = when (state) {
        is CallState.Incoming -> state.orderNumber
        is CallState.Connecting -> state.orderNumber
        is CallState.Ringing -> state.orderNumber
        is CallState.InCall -> state.orderNumber
        is CallState.Reconnecting -> state.orderNumber
        else -> null
    }

    // Call timer ticks while in-call.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on state, so any new state cancels this loop and starts a fresh one that checks the
    // newly captured value; for every state other than InCall it exits at once. A new InCall value
    // restarts the loop, but the shown time comes from startedAt, so the count does not reset.
    LaunchedEffect(state) {
        while (state is CallState.InCall) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Auto-dismiss terminal states.
    if (state is CallState.Ended || state is CallState.Failed) {
        // Failed stays on screen for 6 s and Ended for 2.5 s before onDismiss is called. A change
        // of state during the wait cancels the pending call, either by restarting the effect or by
        // taking it out of composition.
        LaunchedEffect(state) {
            delay(if (state is CallState.Failed) 6000 else 2500)
            onDismiss()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand.navy, Color(0xFF0B1426)))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand mark shown as the caller avatar.
            Box(
                Modifier
                    .size(120.dp)
                    .background(Brand.white, CircleShape)
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                BrandLogo(88.dp)
            }
            Spacer(Modifier.height(24.dp))
            Text("Customer", color = Brand.white, style = MaterialTheme.typography.headlineMedium)
            if (order != null) {
                Text(
                    "Order #$order",
                    color = Brand.leaf,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(8.dp))

            // The when has no else branch, so any new CallState subtype must be given a status
            // string here before this compiles.
            val status = when (state) {
                is CallState.Incoming -> "Incoming LightGrab call"
                is CallState.Connecting -> "Connecting…"
                is CallState.Ringing -> "Ringing…"
                is CallState.InCall -> {
                    // Integer division drops partial seconds: with 125,400 ms elapsed, secs is 125
                    // and the text reads "2:05". Minutes are not wrapped into hours, so 3,700 s
                    // shows as "61:40".
                    val secs = (now - state.startedAt) / 1000
                    "%d:%02d".format(secs / 60, secs % 60)
                }
                is CallState.Reconnecting -> "Weak connection — reconnecting…"
                is CallState.Ended -> state.reason
                is CallState.Failed -> state.message
                // Idle shows an empty status line rather than hiding the Text.
                CallState.Idle -> ""
            }
            Text(status, color = Brand.cream, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)

            Spacer(Modifier.height(48.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                // Incoming offers decline and answer, InCall offers mute and hang up, and the
                // three setup or recovery states offer only hang up. Any other state gets a text
                // button that dismisses at once, without waiting for the auto-dismiss delay.
                when {
                    state is CallState.Incoming -> {
                        RoundButton(Icons.Outlined.CallEnd, "Decline", Brand.danger, onReject)
                        RoundButton(Icons.Outlined.Call, "Answer", Brand.forest, onAccept)
                    }
                    state is CallState.InCall -> {
                        // Icon and caption follow state.muted, but the same onMute callback is
                        // used in both directions, so the actual toggle happens wherever that
                        // callback is handled.
                        RoundButton(
                            if (state.muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                            if (state.muted) "Unmute" else "Mute",
                            Brand.navySoft, onMute,
                        )
                        RoundButton(Icons.Outlined.CallEnd, "End call", Brand.danger, onHangUp)
                    }
                    state is CallState.Connecting || state is CallState.Ringing || state is CallState.Reconnecting -> {
                        RoundButton(Icons.Outlined.CallEnd, "End call", Brand.danger, onHangUp)
                    }
                    else -> TextButton(onClick = onDismiss, content = closeButtonLabel)
                }
            }
        }
    }
}

/**
 * A 72 dp filled button in the given container colour with a white 32 dp icon and the caption
 * underneath. The caption also serves as the icon's content description for accessibility.
 */
@Composable
private fun RoundButton(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(72.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = color, contentColor = Brand.white,
            ),
        ) { Icon(icon, contentDescription = label, modifier = Modifier.size(32.dp)) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Brand.cream, style = MaterialTheme.typography.labelMedium)
    }
}
