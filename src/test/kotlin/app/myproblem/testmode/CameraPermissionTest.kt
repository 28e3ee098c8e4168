/*
 * Launches without the permission and declines both the launch request and the one Start feed
 * makes. Then checks the error, toast and prompt that follow, and that a granted answer starts the
 * feed by itself.
 */
package app.myproblem.testmode

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 2: Start feed without the camera permission asks for it; the answer decides the feed. */
class CameraPermissionTest : AppHarness() {
    @Test
    fun startFeedAsksAndFollowsTheAnswer() {
        launch()
        val atLaunch = shadowOf(activity).lastRequestedPermission
        answerPermission(granted = false)

        tap("Start feed")
        // Start feed makes a second, separate request rather than reusing the launch one.
        assertNotSame(atLaunch, shadowOf(activity).lastRequestedPermission)
        answerPermission(granted = false)
        assertFalse(vm.state.value.feedOn)
        assertEquals("Camera permission required — choose While using the app", vm.state.value.error)
        compose.onNodeWithText("Allow camera", substring = true).assertExists()
        assertEquals("Camera permission needed", ShadowToast.getTextOfLatestToast())

        tap("Start feed")
        // The feed turns on from the answer alone, with no further tap.
        answerPermission(granted = true)
        assertTrue(vm.state.value.feedOn)
        compose.onNodeWithText("Allow camera", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Stop feed").assertExists()
    }
}
