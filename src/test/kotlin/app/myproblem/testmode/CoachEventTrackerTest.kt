/*
 * Feeds hand-built drop packets to CoachEventTracker and checks which coaching messages come out,
 * and when.
 */
package app.myproblem.testmode

import org.junit.Assert.assertEquals
import org.junit.Test

class CoachEventTrackerTest {
    /**
     * A packet from decide with no stats, used only as a template; drop swaps in the time and
     * reason.
     */
    private val base = ContextBuilder.decide(
        true, null, AttitudeSnapshot(), 64, emptySet(), true, 0L, 0, 0, 0f, 0f,
    )

    private fun drop(reason: DropReason, at: Long) = base.copy(tsMs = at, dropReason = reason)

    private fun CoachEventTracker.messages(vararg packets: ContextPacket) =
        packets.flatMap { onPacket(it) }.map { it.message }

    @Test
    fun blurHeldASecondWarnsOnceThenFocusRecovers() {
        val coach = CoachEventTracker()
        // Blur at 0 and 900 ms says nothing; 1 000 ms of blur gives the one warning, and 2 500 ms
        // does not repeat it.
        val warned = coach.messages(
            drop(DropReason.BLUR, 0), drop(DropReason.BLUR, 900), drop(DropReason.BLUR, 1_000), drop(DropReason.BLUR, 2_500),
        )
        assertEquals(listOf("Out of focus for 1s+ — hold still or move closer"), warned)
        assertEquals(listOf("Focus looks good again"), coach.messages(drop(DropReason.DUPLICATE, 2_600)))
    }

    @Test
    fun sameSceneWaitsLongerAndANewReasonRestartsTheTimer() {
        val coach = CoachEventTracker()
        // 1 400 ms of duplicates stays quiet, and dark at 1 450 starts a new timer. So dark at 2
        // 400 (950 ms in) is quiet, and at 2 450 (1 000 ms in) it warns once.
        assertEquals(
            emptyList<String>(),
            coach.messages(drop(DropReason.DUPLICATE, 0), drop(DropReason.DUPLICATE, 1_400), drop(DropReason.DARK, 1_450)),
        )
        assertEquals(emptyList<String>(), coach.messages(drop(DropReason.DARK, 2_400)))
        assertEquals(1, coach.messages(drop(DropReason.DARK, 2_450)).size)
        // Six seconds of FEED_OFF give no message.
        assertEquals(emptyList<String>(), coach.messages(drop(DropReason.FEED_OFF, 3_000), drop(DropReason.FEED_OFF, 9_000)))
    }
}
