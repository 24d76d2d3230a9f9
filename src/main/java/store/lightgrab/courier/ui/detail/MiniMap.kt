/*
 * Shows a delivery destination on a fixed-height, rounded osmdroid map inside Compose, plus the
 * device's position when one is given. A single MapView is created and kept across recompositions,
 * resumed when the composable enters and paused then detached when it leaves. Each update rebuilds
 * all overlays from the current arguments, then either fits both points or centers on the
 * destination.
 */
package store.lightgrab.courier.ui.detail

import android.location.Location
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import store.lightgrab.courier.R

@Composable
fun MiniMap(
    destLat: Double,
    destLng: Double,
    me: Location?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // No remember keys, so the same MapView survives recomposition and AndroidView's factory just
    // hands it back. Zoom 16 is the starting level used when only the destination is centered.
    val map = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            controller.setZoom(16.0)
        }
    }
    // Keyed on Unit, so it runs once per entry into composition, not on each coordinate change.
    DisposableEffect(Unit) {
        map.onResume()
        onDispose {
            map.onPause()
            map.onDetach()
        }
    }
    AndroidView(
        factory = { map },
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(22.dp)),
        update = { view ->
            view.overlays.clear()
            val dest = GeoPoint(destLat, destLng)
            view.overlays.add(Marker(view).apply {
                position = dest
                title = "Delivery location"
                // A bottom-centre anchor puts the pin's tip on the destination.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            })
            if (me != null) {
                val mine = GeoPoint(me.latitude, me.longitude)
                view.overlays.add(Marker(view).apply {
                    position = mine
                    title = "You"
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_my_location_dot)
                    // A centred anchor puts the middle of the dot on the device position.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                })
                // Fit both points once the view is laid out; fall back to centering on the destination.
                view.post {
                    // Scale 1.6 enlarges the box so both markers sit inside the edges; false skips
                    // the zoom animation.
                    runCatching {
                        val box = BoundingBox.fromGeoPoints(listOf(dest, mine)).increaseByScale(1.6f)
                        view.zoomToBoundingBox(box, false)
                    }.onFailure { view.controller.setCenter(dest) }
                }
            } else {
                // Centering keeps whatever zoom level the map already has.
                view.controller.setCenter(dest)
            }
            view.invalidate()
        },
    )
}
