/*
 * The start (README): launches MainActivity under Robolectric, the app's host here, with the
 * department server's stand-in (stubs/) on loopback as its server, and writes what the app then
 * shows to target/start.png.
 */
package ro.prirotra.dept

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val stub = StubRule()

    @Test fun start() {
        val a = stub.launch().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
