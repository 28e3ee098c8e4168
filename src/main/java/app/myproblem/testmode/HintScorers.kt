/*
 * Scores a capture request's hints against values taken from a frame (HSV samples, a blob aspect
 * ratio, yaw and sector, OCR text) and folds them into one HintScores. score sends each hint to
 * colorFraction, angleMatch or textMatch, or scores shapes inline, and keeps the worst value per
 * category. It then applies the request's ALL or ANY logic, and the first failing hint supplies
 * the label. The object keeps no state between calls, and rgbToHsv writes the same H, S, V triple
 * layout that colorFraction reads.
 */
package app.myproblem.testmode

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Pure JVM hint → score with no Android API. */
object HintScorers {

    fun score(
        request: CaptureRequest?,
        hsvSamples: FloatArray?,
        sampleCount: Int,
        yawDeg: Float,
        sectorName: String,
        blobAspect: Float?,
        ocrText: String = "",
        colorMinFractionDefault: Float = 0.04f,
        includeTextHints: Boolean = false,
    ): HintScores {
        // A null or inactive request returns the defaults: every match is 1, pose error is 0 and
        // the result passes.
        if (request == null || !request.isActive()) {
            return HintScores()
        }
        val reasons = ArrayList<Pair<Boolean, String>>(request.hints.size)
        // Match scores start at 1 and can only fall through minOf, while pose error starts at 0
        // and can only rise, so a category with no hints keeps its neutral value.
        var colorWorst = 1f
        var shapeWorst = 1f
        var textWorst = 1f
        var poseWorst = 0f

        for (hint in request.hints) {
            val (pass, failName) = when (hint) {
                is CaptureHint.Color -> {
                    // The request default is a floor. A hint minFraction of 0.02 with the 0.04
                    // default still needs 4% of samples to match.
                    val minFrac = max(hint.minFraction, colorMinFractionDefault)
                    val frac = colorFraction(
                        hsvSamples,
                        sampleCount,
                        hint.h,
                        hint.s,
                        hint.v,
                        hint.tolH,
                        hint.tolS,
                        hint.tolV,
                    )
                    // This is the observed fraction over the required one, clamped to 0..1; for
                    // example, 0.02 over 0.04 gives 0.5. The 1e-4 floor stops a division by zero
                    // when both fractions are 0.
                    colorWorst = minOf(colorWorst, frac / maxOf(minFrac, 1e-4f)).coerceIn(0f, 1f)
                    (frac >= minFrac) to if (frac >= minFrac) "" else "color:${hint.label.ifBlank { "target" }}"
                }
                is CaptureHint.Shape -> {
                    if (blobAspect == null) {
                        // With no blob, the shape score is forced to 0 and the hint fails.
                        shapeWorst = 0f
                        false to "shape:no_aspect"
                    } else {
                        // Relative error, for example target 2.0, blob 1.5 and tol 0.5: err 0.25,
                        // score 0.5, and the hint passes.
                        val err = abs(blobAspect - hint.aspect) / maxOf(hint.aspect, 1e-3f)
                        val score = (1f - err / maxOf(hint.tol, 1e-3f)).coerceIn(0f, 1f)
                        shapeWorst = minOf(shapeWorst, score)
                        (err <= hint.tol) to if (err <= hint.tol) "" else "shape:aspect"
                    }
                }
                is CaptureHint.Angle -> {
                    val (ok, err) = angleMatch(hint, yawDeg, sectorName)
                    poseWorst = maxOf(poseWorst, err)
                    ok to if (ok) "" else "angle"
                }
                is CaptureHint.Text -> {
                    // Skipped text hints add no reason, so they affect neither ALL/ANY nor the
                    // fail label.
                    if (!includeTextHints) continue
                    val (ok, score) = textMatch(hint, ocrText)
                    textWorst = minOf(textWorst, score)
                    ok to if (ok) "" else "text"
                }
            }
            reasons += pass to failName
        }

        // Only skipped text hints (or none at all): nothing was scored.
        if (reasons.isEmpty() && request.hints.all { it is CaptureHint.Text } && !includeTextHints) {
            return HintScores()
        }

        // An empty reason list, from empty hints with text enabled, passes under ALL but fails
        // under ANY.
        val passed = when (request.logic) {
            HintLogic.ALL -> reasons.all { it.first }
            HintLogic.ANY -> reasons.any { it.first }
        }
        // The label comes from the first failing hint in list order, so under ANY it can be set
        // even when passed is true.
        val failLabel = reasons.firstOrNull { !it.first }?.second ?: ""
        return HintScores(
            colorMatch = colorWorst,
            shapeMatch = shapeWorst,
            textMatch = textWorst,
            poseErrDeg = poseWorst,
            passed = passed,
            failLabel = failLabel,
        )
    }

    fun textMatch(hint: CaptureHint.Text, ocrText: String): Pair<Boolean, Float> {
        val t = ocrText.trim()
        // Text shorter than minLen fails whatever the keyword.
        if (t.length < hint.minLen) return false to 0f
        if (hint.contains.isBlank()) return true to 1f
        val ok = t.contains(hint.contains, ignoreCase = true)
        return ok to if (ok) 1f else 0f
    }

    fun colorFraction(
        hsvSamples: FloatArray?,
        sampleCount: Int,
        targetH: Float,
        targetS: Float,
        targetV: Float,
        tolH: Float,
        tolS: Float,
        tolV: Float,
    ): Float {
        // With no samples the fraction is 0, which fails any hint whose required fraction is above
        // 0.
        if (hsvSamples == null || sampleCount <= 0) return 0f
        var hits = 0
        var i = 0
        var p = 0
        // The array must hold at least 3 × sampleCount floats.
        while (p < sampleCount) {
            val h = hsvSamples[i]; val s = hsvSamples[i + 1]; val v = hsvSamples[i + 2]; i += 3
            if (hueDistance(h, targetH) <= tolH && abs(s - targetS) <= tolS && abs(v - targetV) <= tolV) {
                hits++
            }
            p++
        }
        return hits.toFloat() / sampleCount.toFloat()
    }

    fun hueDistance(a: Float, b: Float): Float {
        // Example: 350 and 10 give d 340, and the result is 20.
        val d = abs(a - b) % 360f
        return minOf(d, 360f - d)
    }

    fun angleMatch(hint: CaptureHint.Angle, yawDeg: Float, sectorName: String): Pair<Boolean, Float> {
        // A sector takes precedence over a yaw target, and a mismatch reports a fixed error of
        // 22.5.
        hint.sector?.let { sector ->
            val ok = sector.equals(sectorName, ignoreCase = true)
            return ok to if (ok) 0f else 22.5f
        }
        hint.orYawDeg?.let { target ->
            val err = yawDistance(yawDeg, target)
            return (err <= hint.tolDeg) to err
        }
        // A hint with neither a sector nor a yaw target always passes with zero error.
        return true to 0f
    }

    fun yawDistance(a: Float, b: Float): Float {
        // This wraps into -180..180. Example: a 10, b 350 gives -340, then 200 after +540 and %
        // 360, then 20.
        val d = (((a - b) % 360f) + 540f) % 360f - 180f
        return abs(d)
    }

    /** HSV 0–360 hue, 0–1 sat/value from normalized 0–1 RGB. */
    fun rgbToHsv(r: Float, g: Float, b: Float, out: FloatArray, offset: Int) {
        val max = max(r, max(g, b))
        val min = min(r, min(g, b))
        val d = max - min
        val h = when {
            d < 1e-6f -> 0f
            // A negative hue, for example r 1, g 0, b 0.5 giving -30, becomes 330 through the +360
            // and % 360 below.
            max == r -> (((g - b) / d) % 6f) * 60f
            max == g -> ((b - r) / d + 2f) * 60f
            else -> ((r - g) / d + 4f) * 60f
        }.let { (it + 360f) % 360f }
        // Black gets saturation 0, and value is the largest channel.
        val s = if (max < 1e-6f) 0f else d / max
        out[offset] = h
        out[offset + 1] = s
        out[offset + 2] = max
    }

    /** BT.601 YUV→normalized RGB. */
    fun yuvToRgb(y: Int, u: Int, v: Int): FloatArray {
        val yf = y.toFloat()
        // U and V are centered on 128, and each channel is clamped to 0–255 before dividing.
        val uf = u - 128f
        val vf = v - 128f
        val r = (yf + 1.402f * vf).coerceIn(0f, 255f) / 255f
        val g = (yf - 0.344136f * uf - 0.714136f * vf).coerceIn(0f, 255f) / 255f
        val b = (yf + 1.772f * uf).coerceIn(0f, 255f) / 255f
        return floatArrayOf(r, g, b)
    }
}
