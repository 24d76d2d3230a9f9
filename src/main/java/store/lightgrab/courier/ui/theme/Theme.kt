package store.lightgrab.courier.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * LightGrab's navy + green brand colours. res/values/colors.xml repeats [forest] as lg_forest, so
 * change both together.
 */
object Brand {
    val navy = Color(0xFF12213F)
    val navySoft = Color(0xFF24385F)
    val white = Color(0xFFFFFFFF)
    val leaf = Color(0xFF8BD35A)
    val leafSoft = Color(0xFFE6F5DA)
    val forest = Color(0xFF2E7D32)
    val cream = Color(0xFFFBF7EE)
    val creamDeep = Color(0xFFF1E7D0)
    val danger = Color(0xFFC62828)
    val muted = Color(0xFF8A93A6)
}

/**
 * Light only. Surfaces are white cards on a cream background; the container tones are pinned to
 * brand colours so dialogs and bars don't pick up Material's default lilac.
 */
private val scheme = lightColorScheme(
    primary = Brand.forest,
    onPrimary = Brand.white,
    primaryContainer = Brand.leafSoft,
    onPrimaryContainer = Brand.forest,
    secondary = Brand.navy,
    onSecondary = Brand.white,
    secondaryContainer = Brand.leafSoft,
    onSecondaryContainer = Brand.navy,
    tertiary = Brand.leaf,
    onTertiary = Brand.navy,
    background = Brand.cream,
    onBackground = Brand.navy,
    surface = Brand.white,
    onSurface = Brand.navy,
    surfaceVariant = Brand.creamDeep,
    onSurfaceVariant = Color(0xFF5B6478),
    surfaceContainerLowest = Brand.white,
    surfaceContainerLow = Brand.white,
    surfaceContainer = Brand.white,
    surfaceContainerHigh = Brand.cream,
    surfaceContainerHighest = Brand.creamDeep,
    outline = Brand.muted,
    outlineVariant = Brand.creamDeep,
    error = Brand.danger,
    onError = Brand.white,
)

@Composable
fun LightGrabTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
