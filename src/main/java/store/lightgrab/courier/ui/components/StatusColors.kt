/*
 * Holds two Color values, bg and fg, with data-class equality and copy.
 */
package store.lightgrab.courier.ui.components

import androidx.compose.ui.graphics.Color

data class StatusColors(val bg: Color, val fg: Color)
