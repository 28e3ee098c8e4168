/*
 * Computes stateless metrics over 8-bit grayscale pixels stored row by row in a ByteArray, where
 * each byte is masked with 0xff so it reads as 0..255. The metrics are brightness, contrast,
 * glare, Laplacian sharpness, frame-to-frame change and a 64-bit average hash. The result of
 * laplacianVariance feeds blurAndComplexity. Hashes from averageHash are compared with
 * hammingDistance and minHammingTo.
 */
package app.myproblem.testmode

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Pure-JVM image metrics — JUnit-testable without Android resources. */
object ImageStatsMath {

    /**
     * Returns mean/255, the standard deviation divided by 128 and clamped to 0..1, and the
     * fraction of pixels at 245 or above. For example, a frame that is all 200 gives about 0.784,
     * 0 and 0.
     */
    fun meanContrastGlare(gray: ByteArray): Triple<Float, Float, Float> {
        if (gray.isEmpty()) return Triple(0f, 0f, 0f)
        var sum = 0L
        var sum2 = 0L
        var glare = 0
        for (b in gray) {
            val v = b.toInt() and 0xff
            sum += v
            sum2 += v.toLong() * v
            if (v >= 245) glare++
        }
        val n = gray.size
        val mean = sum.toFloat() / n
        // The variance is taken as E[x²] minus mean², and float rounding can push it slightly
        // below zero, so it is clamped before the sqrt.
        val variance = (sum2.toFloat() / n) - mean * mean
        val contrast = sqrt(max(0f, variance))
        val glareScore = glare.toFloat() / n
        return Triple(mean / 255f, (contrast / 128f).coerceIn(0f, 1f), glareScore)
    }

    /**
     * Applies the 4-neighbour Laplacian to interior pixels only, so gray needs at least cols*rows
     * bytes. A flat image gives 0 at every pixel and so a variance of 0.
     */
    fun laplacianVariance(gray: ByteArray, cols: Int, rows: Int): Float {
        if (cols < 3 || rows < 3) return 0f
        var sum = 0.0
        var sum2 = 0.0
        var n = 0
        for (r in 1 until rows - 1) {
            for (c in 1 until cols - 1) {
                val i = r * cols + c
                val lap = (gray[i - cols].toInt() and 0xff) +
                    (gray[i + cols].toInt() and 0xff) +
                    (gray[i - 1].toInt() and 0xff) +
                    (gray[i + 1].toInt() and 0xff) -
                    4 * (gray[i].toInt() and 0xff)
                sum += lap
                sum2 += lap.toDouble() * lap
                n++
            }
        }
        if (n == 0) return 0f
        val mean = sum / n
        val lapVar = (sum2 / n - mean * mean).toFloat()
        return lapVar.coerceAtLeast(0f)
    }

    fun blurAndComplexity(laplacianVar: Float): Pair<Float, Float> {
        // A variance of 80 gives blur 1-80/160=0.5, and a variance of 40 gives complexity 0.5. A
        // variance of 0 gives blur 1 and complexity 0.
        val blur = (1f - laplacianVar / (80f + laplacianVar)).coerceIn(0f, 1f)
        val complexity = (laplacianVar / (40f + laplacianVar)).coerceIn(0f, 1f)
        return blur to complexity
    }

    fun frameDiffEnergy(prev: ByteArray?, gray: ByteArray): Float {
        // Having no previous frame counts as no change (0), while a size mismatch counts as full
        // change (1).
        if (prev == null || prev.size != gray.size) return if (prev == null) 0f else 1f
        var sum = 0L
        for (i in gray.indices) {
            sum += abs((gray[i].toInt() and 0xff) - (prev[i].toInt() and 0xff))
        }
        // Mean absolute per-pixel difference scaled by 255, so the result is 1 only when every
        // pixel moved between 0 and 255.
        return (sum.toFloat() / (gray.size * 255f)).coerceIn(0f, 1f)
    }

    fun averageHash(gray: ByteArray, cols: Int, rows: Int): Long {
        // Integer division drops trailing pixels beyond 8 cells. Images smaller than 8 pixels get
        // 1-pixel cells, and any cell past the edge has cnt 0 and a mean of 0.
        val cellW = max(1, cols / 8)
        val cellH = max(1, rows / 8)
        val cellMeans = FloatArray(64)
        for (by in 0 until 8) {
            for (bx in 0 until 8) {
                var s = 0
                var cnt = 0
                for (y in by * cellH until min(rows, (by + 1) * cellH)) {
                    for (x in bx * cellW until min(cols, (bx + 1) * cellW)) {
                        s += gray[y * cols + x].toInt() and 0xff
                        cnt++
                    }
                }
                cellMeans[by * 8 + bx] = if (cnt > 0) s.toFloat() / cnt else 0f
            }
        }
        val avg = cellMeans.average().toFloat()
        var hash = 0L
        for (i in 0 until 64) {
            // Bit by*8+bx is set when that cell is at least the mean of all 64 cells, so a flat
            // image sets all 64 bits.
            if (cellMeans[i] >= avg) hash = hash or (1L shl i)
        }
        return hash
    }

    fun hammingDistance(a: Long, b: Long): Int = (a xor b).countOneBits()

    fun minHammingTo(hash: Long, previous: Collection<Long>): Int {
        // 64 is the largest possible distance, so an empty history counts as maximally different.
        if (previous.isEmpty()) return 64
        var best = 64
        for (h in previous) best = min(best, hammingDistance(hash, h))
        return best
    }
}
