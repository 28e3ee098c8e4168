/*
 * Builds up counts, a filled sector and log entries, resets, and checks all are cleared and the
 * same image sends again.
 */
package app.myproblem.testmode

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 8: Reset demo forgets the session. */
class ResetTest : AppHarness() {
    @Test
    fun resetZeroesCountsSectorsAndLog() {
        startFeed()
        feed(sharp(1))
        feed(flat())
        assertEquals(setOf(0), vm.state.value.sectorsFilled)

        tap("Reset demo")
        val s = vm.state.value
        assertEquals(listOf(0, 0, 0), listOf(s.worthyCount, s.sendCount, s.dropCount))
        assertEquals(emptySet<Int>(), s.sectorsFilled)
        assertEquals(listOf("Session reset — ready for a new image"), log)

        // sharp(1) was sent before the reset; it sends again, so remembered frames are forgotten
        // too.
        feed(sharp(1))
        assertEquals(Decision.SEND, last.decision)
    }
}
