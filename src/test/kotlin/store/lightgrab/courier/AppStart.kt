package store.lightgrab.courier

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import store.lightgrab.courier.ui.MainActivity
import store.lightgrab.courier.ui.session.Gate
import store.lightgrab.courier.ui.session.SessionViewModel

/**
 * Not a test: the start command (scripts/start.sh) runs it to start the app under Robolectric, its host, and save
 * the screen shown once the session gate has settled as target/screen.png.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(30_000) { ViewModelProvider(compose.activity)[SessionViewModel::class.java].gate.value !is Gate.Loading }
        compose.waitForIdle()
        File("target").mkdirs()
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
