/*
 * Checks that Start feed and Stop feed open and close the back camera added by CameraStandIn. A
 * frame arriving with the feed off must be closed without a packet or count. Also checks that
 * tapping the empty preview starts the feed.
 */
package app.myproblem.testmode

import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.onNodeWithText
import app.myproblem.testmode.stubs.CameraStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 3: the feed binds the back camera while on; frames that come with it off are let go. */
class FeedTest : AppHarness() {
    /**
     * State type of the first camera the provider knows, or null until it has a state.
     */
    private fun cameraState() = ProcessCameraProvider.getInstance(app).get()
        .availableCameraInfos[0].cameraState.value?.type

    @Test
    fun startAndStopFeedBindAndUnbindTheBackCamera() {
        startFeed()
        // Binding completes later, so the main looper runs until the camera reports OPEN.
        CameraStandIn.runMainLooperUntil { cameraState() == CameraState.Type.OPEN }
        compose.onNodeWithText("Analysis ON (on-device)").assertExists()
        assertEquals("Feed on — watching for a new clear view", log.first())

        tap("Stop feed")
        CameraStandIn.runMainLooperUntil { cameraState() == CameraState.Type.CLOSED }
        compose.onNodeWithText("Analysis OFF").assertExists()
        assertEquals("Feed off", log.first())

        val frame = feed(sharp(1))
        assertTrue(frame.closed)
        assertNull(vm.state.value.lastPacket)
        assertEquals(0, vm.state.value.worthyCount + vm.state.value.dropCount)
    }

    @Test
    fun tapOnTheEmptyPreviewStartsTheFeed() {
        grantCamera()
        launch()
        tap("Feed OFF — tap here or Start feed")
        assertTrue(vm.state.value.feedOn)
        compose.onNodeWithText("Stop feed").assertExists()
    }
}
