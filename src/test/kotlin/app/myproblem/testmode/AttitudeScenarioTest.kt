/*
 * With fake sensors, checks that the facing sector gates frames and that shaking drops them. Also
 * checks the yaw-to-sector folding directly.
 */
package app.myproblem.testmode

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 5: the phone's yaw picks the sector; filled sectors and shaking drop frames. */
class AttitudeScenarioTest : AppHarness() {
    @Test
    fun filledSectorDropsNewFramesUntilThePhoneTurns() {
        addSensors()
        startFeed()
        // 10° falls in sector 0 (N).
        face(10f)
        feed(sharp(1))
        assertEquals(Decision.SEND, last.decision)
        assertEquals(setOf(0), vm.state.value.sectorsFilled)
        feed(sharp(2))
        // A new image in the already filled sector is still dropped.
        assertEquals(DropReason.WRONG_ANGLE, last.dropReason)

        // 100° falls in sector 2, shown as E.
        face(100f)
        feed(sharp(3))
        assertEquals(Decision.SEND, last.decision)
        compose.onNodeWithText("sector=E", substring = true).assertExists()

        // After this toggle, a new frame in the filled sector E is sent.
        tap("Live: ON")
        feed(sharp(4))
        assertEquals(Decision.SEND, last.decision)

        // 6 rad/s clamps shakeScore to 1.
        turnRate(6f)
        feed(sharp(5))
        assertEquals(DropReason.MOTION, last.dropReason)
    }

    @Test
    fun anyYawFallsInOneOfEightSectors() {
        // 405 folds to 45 (sector 1, NE); -80 folds to 280 (sector 6, W).
        assertEquals(0, AngleScenario.sectorFromYaw(44.9f))
        assertEquals(7, AngleScenario.sectorFromYaw(-10f))
        assertEquals("NE", AngleScenario.nameFor(AngleScenario.sectorFromYaw(405f)))
        assertEquals("W", AngleScenario.nameFor(AngleScenario.sectorFromYaw(-80f)))
    }
}
