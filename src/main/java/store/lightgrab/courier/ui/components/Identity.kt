/*
 * Compose pieces that show identity: the app logo drawn from a drawable, and a round courier
 * avatar. Avatar loads the photo off the main thread through produceState. It shows initials built
 * from the name until a bitmap arrives, and keeps showing them when loading produces nothing.
 */
package store.lightgrab.courier.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.lightgrab.courier.R
import store.lightgrab.courier.ui.theme.Brand

/** The LightGrab logo, [size] square. */
@Composable
fun BrandLogo(size: Dp) {
    Image(painterResource(R.drawable.lightgrab_logo), contentDescription = "LightGrab", modifier = Modifier.size(size))
}

/**
 * A round photo of the courier. Until the photo has loaded, and when there is none or it fails,
 * the name's initials show instead.
 */
@Composable
fun Avatar(photoUrl: String?, name: String?, size: Dp) {
    // Keyed on the URL, so a new photo reloads and the old one is dropped meanwhile.
    val photo by produceState<ImageBitmap?>(null, photoUrl) {
        // A null or blank URL yields null at once, with no network work.
        value = photoUrl?.takeIf { it.isNotBlank() }?.let { url ->
            withContext(Dispatchers.IO) {
                // Any failure becomes null: a bad URL, a network error, or data that decodeStream
                // can't turn into a bitmap.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    // Takes the first letters of up to two words, so "  ab cd ef " gives "AC"; a null or blank
    // name gives "?".
    val initials = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        .take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    Box(
        Modifier.size(size).clip(CircleShape).background(Brand.leafSoft),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the delegated state is read once and can be smart-cast to non-null.
        val p = photo
        if (p != null) {
            Image(p, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The initials are sized to 38% of the circle, so a 40dp avatar gets text the same
            // physical size as 15.2dp.
            val fontSize = with(LocalDensity.current) { (size * 0.38f).toSp() }
            Text(initials, color = Brand.forest, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
        }
    }
}
