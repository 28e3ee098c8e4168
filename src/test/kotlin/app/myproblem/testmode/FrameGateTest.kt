/*
 * Feeds a run of synthetic frames with the feed on and checks each decision, the counters, the
 * logged JSON packet and the coach message. A second test checks that a 1920×1080 frame is judged
 * too.
 */
package app.myproblem.testmode

import java.awt.image.BufferedImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Job 4: each frame through MainActivity's analyzer is sent or dropped for its reason. */
class FrameGateTest : AppHarness() {
    @Test
    fun framesAreSentOrDroppedForTheirReason() {
        startFeed()
        feed(sharp(1))
        assertEquals(Decision.SEND, last.decision)
        // Same seed gives the same image, so the frame is a DUPLICATE.
        feed(sharp(1))
        assertEquals(DropReason.DUPLICATE, last.dropReason)
        feed(flat())
        assertEquals(DropReason.BLUR, last.dropReason)
        // Greys from 0 to 54 read as too dark.
        feed(sharp(2, lo = 0, hi = 55))
        assertEquals(DropReason.DARK, last.dropReason)

        val s = vm.state.value
        assertEquals(1, s.worthyCount)
        assertEquals(1, s.sendCount)
        assertEquals(mapOf("duplicate" to 1, "blur" to 1, "too dark" to 1), s.dropsByReason)
        // Only lines that begin as packet JSON count, and exactly one is there: the one sent
        // frame.
        val packets = ShadowLog.getLogsForTag("MyProblemCtx").map { it.msg }.filter { it.startsWith("{\"tsMs\"") }
        assertEquals("SEND", JSONObject(packets.single()).getString("decision"))
        assertTrue(log.first().startsWith("Ask satisfied — would send"))
    }

    @Test
    fun fullHdFrameIsAnalysed() {
        startFeed()
        val frame = BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB)
        frame.createGraphics().apply { drawImage(sharp(3), 0, 0, 1920, 1080, null); dispose() }
        feed(frame)
        assertEquals(Decision.SEND, last.decision)
    }
}
