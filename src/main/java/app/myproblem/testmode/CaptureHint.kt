/*
 * Holds each condition of a capture request as an immutable value. The colour case also derives
 * the HSV window its scorer reads from the request's own terms.
 */
package app.myproblem.testmode

/** One condition of a [CaptureRequest], scored by [HintScorers]. */
sealed class CaptureHint {

    /**
     * Share of the frame in a hue band. The scorer reads an HSV target with a tolerance per
     * channel; they follow from the request's terms: [tolerance] is a fraction of the widest hue
     * distance (180°), [minSat] a saturation floor in percent, any brightness, and [minCoverage]
     * the fraction of samples that must match.
     */
    data class Color(
        val hueDeg: Float,
        val tolerance: Float,
        val minCoverage: Float,
        val minSat: Float,
        val minSatPct: Float,
        val confidenceMin: Float,
        val minAreaRatio: Float,
        val label: String,
    ) : CaptureHint() {
        val h: Float get() = hueDeg
        /**
         * Example: tolerance 0.1 allows 18° either side of hueDeg.
         */
        val tolH: Float get() = tolerance * 180f
        /**
         * s ± tolS spans minSat/100 up to 1: minSat 40 gives 0.7 ± 0.3, so saturation 0.4–1.0.
         */
        val s: Float get() = (1f + minSat / 100f) / 2f
        val tolS: Float get() = (1f - minSat / 100f) / 2f
        /**
         * 0.5 ± 0.5 covers the whole 0–1 brightness range.
         */
        val v: Float get() = 0.5f
        val tolV: Float get() = 0.5f
        val minFraction: Float get() = minCoverage
    }

    /** Blob aspect ratio within a relative tolerance. */
    data class Shape(val aspect: Float, val tol: Float) : CaptureHint()

    /** Facing a named sector, or else a yaw within [tolDeg]. */
    data class Angle(val sector: String?, val orYawDeg: Float?, val tolDeg: Float) : CaptureHint()

    /** OCR text of at least [minLen] characters, containing [contains] unless it is blank. */
    data class Text(val contains: String, val minLen: Int) : CaptureHint()
}
