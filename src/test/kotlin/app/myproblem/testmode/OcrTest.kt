/*
 * Puts the app under the forced text hint, then feeds rendered text, plain blocks and row-padded
 * frames and checks the OCR verdicts. A last test changes the hint before an OCR reply arrives.
 */
package app.myproblem.testmode

import app.myproblem.testmode.stubs.CameraStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 7: under the text hint a kept frame is read on-device and judged by its text. */
class OcrTest : AppHarness() {
    private fun requireText() {
        startFeed()
        tap("Live: ON")
        // Three taps from OFF reach REQUIRE_TEXT.
        repeat(3) { tap("Debug: force hint", substring = true) }
        assertEquals(DebugHintMode.REQUIRE_TEXT, vm.state.value.debugHintMode)
    }

    @Test
    fun textFrameMatchesAndFrameWithoutTextIsEmpty() {
        requireText()
        feed(text("EXIT 42"))
        assertEquals(Decision.SEND, last.decision)
        assertEquals("EXIT 42", last.ocrText)
        assertTrue("OCR match — would send: \"EXIT 42\"" in log)

        // Blocks without text are kept, then dropped as WRONG_TEXT once OCR finds nothing.
        feed(sharp(7))
        assertEquals(DropReason.WRONG_TEXT, last.dropReason)
        assertEquals("Kept frame but no readable text — try closer", log.first())
        assertEquals(1, vm.state.value.dropsByReason["wrong_text"])
    }

    @Test
    fun frameWithPaddedRowsIsReadAsShot() {
        requireText()
        // Rows padded past the image width must not skew what OCR reads.
        CameraStandIn.feed(vm, CameraStandIn.frameOf(text("EXIT 42"), padding = 64))
        assertEquals("EXIT 42", last.ocrText)
    }

    @Test
    fun resultAfterAHintChangeIsIgnored() {
        requireText()
        CameraStandIn.deliver(vm, CameraStandIn.frameOf(text("EXIT 42")))
        vm.cycleDebugHint()
        val until = System.currentTimeMillis() + 3_000
        // Runs the main looper for 3 s so the OCR reply has time to land.
        CameraStandIn.runMainLooperUntil { System.currentTimeMillis() > until }
        assertEquals(1, vm.state.value.worthyCount)
        // The frame counted as worthy, but the stale reply neither sends it nor drops it.
        assertEquals(0, vm.state.value.sendCount + vm.state.value.dropCount)
        assertTrue(log.none { it.startsWith("OCR") })
    }
}
