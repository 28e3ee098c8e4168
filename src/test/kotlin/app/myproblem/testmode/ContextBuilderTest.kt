/*
 * Calls ContextBuilder.decide directly to pin down the order of its checks, how pack thresholds
 * change them and how afterOcr settles a kept frame. The decide helper starts from stats that pass
 * every check, with no shake, nothing filled and no request, so each case changes only what it
 * needs.
 */
package app.myproblem.testmode

import app.myproblem.testmode.DropReason.BLUR
import app.myproblem.testmode.DropReason.BRIGHT
import app.myproblem.testmode.DropReason.DARK
import app.myproblem.testmode.DropReason.DUPLICATE
import app.myproblem.testmode.DropReason.FEED_OFF
import app.myproblem.testmode.DropReason.GLARE
import app.myproblem.testmode.DropReason.MOTION
import app.myproblem.testmode.DropReason.WRONG_ANGLE
import app.myproblem.testmode.DropReason.WRONG_TARGET
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextBuilderTest {
    private val clean = ImageStats(
        brightness = 0.5f, contrast = 0.3f, blurScore = 0.2f, laplacianVar = 300f, complexity = 0.9f,
        glareScore = 0f, frameDiffEnergy = 0f, pHash = 1L, width = 640, height = 480,
    )

    private fun decide(
        stats: ImageStats? = clean,
        shake: Float = 0f,
        unique: Int = 64,
        filled: Set<Int> = emptySet(),
        request: CaptureRequest? = null,
        pack: OnDevicePack = OnDevicePack.NONE,
        feedOn: Boolean = true,
    ) = ContextBuilder.decide(
        feedOn, stats, AttitudeSnapshot(shakeScore = shake), unique, filled, true, 0L, 0, 0, 0f, 0f,
        captureRequest = request, pack = pack,
    )

    @Test
    fun firstFailingCheckNamesTheDrop() {
        assertEquals(FEED_OFF, decide(feedOn = false).dropReason)
        assertEquals(FEED_OFF, decide(stats = null).dropReason)
        // Each case pairs two faults and expects the earlier check to name the drop. Motion comes
        // before blur, blur before glare, glare before dark, and dark or bright before a
        // uniqueness figure of 0.
        assertEquals(MOTION, decide(clean.copy(blurScore = 0.9f), shake = 0.9f).dropReason)
        assertEquals(BLUR, decide(clean.copy(blurScore = 0.9f, glareScore = 0.5f)).dropReason)
        assertEquals(GLARE, decide(clean.copy(glareScore = 0.5f, brightness = 0.05f)).dropReason)
        assertEquals(DARK, decide(clean.copy(brightness = 0.05f), unique = 0).dropReason)
        assertEquals(BRIGHT, decide(clean.copy(brightness = 0.95f), unique = 0).dropReason)
        // unique 7 drops as DUPLICATE, while unique 8 sends below.
        assertEquals(DUPLICATE, decide(unique = 7, filled = setOf(0)).dropReason)
        // Yaw 0 is sector 0, so under the blue request a filled sector 0 gives WRONG_ANGLE. With
        // no sector filled, the grey stats fail the blue target instead.
        assertEquals(WRONG_ANGLE, decide(filled = setOf(0), request = CaptureRequest.requireBlueDemo()).dropReason)
        assertEquals(WRONG_TARGET, decide(request = CaptureRequest.requireBlueDemo()).dropReason)
        // A text request keeps the frame for OCR instead of deciding it here.
        assertEquals(Decision.KEEP, decide(request = CaptureRequest.requireTextDemo()).decision)
        assertEquals(Decision.SEND, decide(unique = 8).decision)
    }

    @Test
    fun packThresholdsOverrideTheDefaults() {
        val pack = OnDevicePack("t", thresholds = PackThresholds(shakeDrop = 0.5f, blurDrop = 0.9f))
        // blurScore 0.7 is over the default blur limit but under the pack's 0.9. Shake 0.6 is
        // under the default limit but over the pack's 0.5.
        assertEquals(BLUR, decide(clean.copy(blurScore = 0.7f)).dropReason)
        assertEquals(Decision.SEND, decide(clean.copy(blurScore = 0.7f), pack = pack).decision)
        assertEquals(Decision.SEND, decide(shake = 0.6f).decision)
        assertEquals(MOTION, decide(shake = 0.6f, pack = pack).dropReason)
    }

    @Test
    fun ocrVerdictSettlesAKeptFrame() {
        val request = CaptureRequest.requireTextDemo()
        val kept = decide(request = request)
        val match = ContextBuilder.afterOcr(kept, OcrLayer.evaluate(request, "Gate 7", emptySet()), request)
        assertEquals(Decision.SEND, match.decision)
        assertEquals("Gate 7", match.ocrText)
        // The remembered rejection is in lower case, matching normalized OCR text.
        val same = ContextBuilder.afterOcr(kept, OcrLayer.evaluate(request, "Gate 7", setOf("gate 7")), request)
        assertEquals(DropReason.SAME_TEXT, same.dropReason)
        assertEquals("text", same.hintFailLabel)
    }
}
