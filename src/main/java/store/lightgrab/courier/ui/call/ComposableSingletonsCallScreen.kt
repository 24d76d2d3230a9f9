package store.lightgrab.courier.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import store.lightgrab.courier.ui.theme.Brand

// Label of the call screen's close button.
internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Close",
        color = Brand.white,
    )
}
