/*
 * With fake sensors and the feed on, taps the debug hint button through all its modes. Checks the
 * coach message each mode brings and the frame decisions it causes.
 */
package app.myproblem.testmode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 6: "Debug: force hint" walks the hints, and the request it sets decides frames. */
class DebugHintTest : AppHarness() {
    @Test
    fun forcedHintCyclesAndDecidesFrames() {
        addSensors()
        startFeed()
        tap("Live: ON")

        // The label shows the current mode. Modes go OFF, REQUIRE_BLUE, REQUIRE_SECTOR_NE,
        // REQUIRE_TEXT, then back to OFF.
        tap("Debug: force hint (OFF)")
        assertEquals("Hint: need blue in frame — Get more blue in frame (debug hint)", log.first())
        feed(sharp(1))
        assertEquals(DropReason.WRONG_TARGET, last.dropReason)
        feed(blue(2))
        assertEquals(Decision.SEND, last.decision)

        tap("Debug: force hint (REQUIRE_BLUE)")
        assertTrue(log.first().startsWith("Hint: face NE"))
        // At 10°, outside NE, the frame fails as WRONG_TARGET; at 60°, inside NE, it sends.
        face(10f)
        feed(sharp(3))
        assertEquals(DropReason.WRONG_TARGET, last.dropReason)
        face(60f)
        feed(sharp(4))
        assertEquals(Decision.SEND, last.decision)

        tap("Debug: force hint (REQUIRE_SECTOR_NE)")
        assertTrue(log.first().startsWith("Hint: OCR"))
        tap("Debug: force hint (REQUIRE_TEXT)")
        assertEquals("Hint cleared — any unique clear frame counts", log.first())
        assertEquals(DebugHintMode.OFF, vm.state.value.debugHintMode)
    }
}
