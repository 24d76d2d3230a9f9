/*
 * Defines a fixed set of five tabs, each pairing a route string with a display label and an
 * outlined Material icon.
 */
package store.lightgrab.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The order of declaration sets each constant's ordinal and the order returned by entries and
 * values().
 */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Home("home", "Home", Icons.Outlined.Home),
    Deliveries("deliveries", "Deliveries", Icons.Outlined.LocalShipping),
    Earnings("earnings", "Earnings", Icons.Outlined.AccountBalanceWallet),
    /**
     * The label here differs from the constant's name, so this tab shows "Alerts", not
     * "Notifications".
     */
    Notifications("notifications", "Alerts", Icons.Outlined.Notifications),
    Profile("profile", "Profile", Icons.Outlined.Person),
}
