/*
 * Launches MainActivity with and without a downloaded pack manifest in app storage and checks the
 * pack version shown. It falls back to the bundled 1.0 when the download is disabled or badly
 * signed.
 */
package app.myproblem.testmode

import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 1: MainActivity starts, asks for the camera once, and shows the active pack version. */
class LaunchTest : AppHarness() {
    private fun download(json: String) {
        // The folder and file the loader reads a downloaded manifest from.
        File(app.filesDir, "ondevice-pack").apply { mkdirs() }.resolve("manifest.json").writeText(json)
    }

    @Test
    fun launchShowsBundledPackAndAsksForCamera() {
        launch()
        compose.onNodeWithText("MyProblem · Test Mode").assertExists()
        compose.onNodeWithText("pack 1.0", substring = true).assertExists()
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun validDownloadWins() {
        // A 20-character signature is accepted.
        download("""{"version":"2.5","signature":"0123456789abcdef0123"}""")
        launch()
        compose.onNodeWithText("pack 2.5", substring = true).assertExists()
    }

    @Test
    fun disabledOrBadlySignedDownloadFallsBack() {
        download("""{"version":"3.0","packDisabled":true}""")
        launch()
        compose.onNodeWithText("pack 1.0", substring = true).assertExists()
        // Checked through the loader directly, since the activity is already running.
        download("""{"version":"3.1","signature":"short"}""")
        assertEquals("1.0", OnDevicePackLoader.load(app).version)
    }
}
