/*
 * Checks how OcrLayer sorts read text against an "exit" text request and a set of remembered
 * rejections.
 */
package app.myproblem.testmode

import org.junit.Assert.assertEquals
import org.junit.Test

class OcrLayerTest {
    private val exit = CaptureRequest.requireTextDemo("exit")

    private fun outcome(text: String, rejected: Set<String> = emptySet(), request: CaptureRequest? = exit) =
        OcrLayer.evaluate(request, text, rejected).outcome

    @Test
    fun textIsJudgedAgainstTheHints() {
        assertEquals(OcrOutcome.NO_HINT, outcome("anything", request = CaptureRequest.requireBlueDemo()))
        // One character after trimming counts as EMPTY.
        assertEquals(OcrOutcome.EMPTY, outcome("  x \n"))
        // Matching ignores case.
        assertEquals(OcrOutcome.MATCH, outcome("Emergency EXIT"))
        val reject = OcrLayer.evaluate(exit, "  Push\n  BAR ", emptySet())
        assertEquals(OcrOutcome.REJECT, reject.outcome)
        // Normalizing trims, lower-cases and collapses runs of whitespace.
        assertEquals("push bar", reject.normalized)
    }

    @Test
    fun rememberedRejectionWinsOverAMatch() {
        assertEquals(OcrOutcome.SAME_REJECTED, outcome("Push  bar", setOf("push bar")))
        assertEquals(OcrOutcome.SAME_REJECTED, outcome("EXIT", setOf("exit")))
    }
}
