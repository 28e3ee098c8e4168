// The start of the app here: Robolectric as the Android host, with the camera's stand-in. Launches
// MainActivity with a back camera and the camera permission granted, taps "Start feed", hands each
// image file in -Dimages (paths separated by spaces or commas) to the app as a camera frame, then
// prints the frame gate's decisions, the event log and the counters, and saves
// target/feed-screen.png. Not a test: run it as the README says.
package app.myproblem.testmode.stubs

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.myproblem.testmode.MainActivity
import app.myproblem.testmode.TestModeViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedImages {
    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.addBackCamera(app)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val files = System.getProperty("images").orEmpty().split(' ', ',').filter { it.isNotBlank() }.map(::File)
        compose.onNodeWithText("Start feed").performClick()
        compose.waitForIdle()
        val vm = ViewModelProvider(compose.activity)[TestModeViewModel::class.java]
        for (file in files) {
            CameraStandIn.feed(vm, CameraStandIn.frameOf(file))
            val p = vm.state.value.lastPacket
            println("${file.name}: ${p?.decision} ${p?.dropReason?.label} · sector ${p?.sectorName}")
        }
        compose.waitForIdle()
        val s = vm.state.value
        println("Event log (oldest first):")
        s.coachLog.reversed().forEach { println("  [${it.kind}] ${it.message}") }
        println("kept=${s.worthyCount} send=${s.sendCount} drops=${s.dropCount} ${s.dropsByReason}")
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(shot))
        File("target/feed-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/feed-screen.png")
    }
}
