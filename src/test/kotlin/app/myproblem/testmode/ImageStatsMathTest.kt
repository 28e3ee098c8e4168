/*
 * Checks the per-frame image maths on tiny hand-made luma grids, with expected values small enough
 * to work out by hand.
 */
package app.myproblem.testmode

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageStatsMathTest {
    /**
     * Row-major bytes from value(x, y). Values over 127 wrap negative as bytes, so 250 checks that
     * they are read unsigned.
     */
    private fun grid(cols: Int, rows: Int, value: (Int, Int) -> Int) =
        ByteArray(cols * rows) { value(it % cols, it / cols).toByte() }

    @Test
    fun brightnessContrastAndGlare() {
        assertEquals(Triple(0f, 0f, 0f), ImageStatsMath.meanContrastGlare(ByteArray(0)))
        assertEquals(Triple(1f, 0f, 1f), ImageStatsMath.meanContrastGlare(grid(4, 4) { _, _ -> 255 }))
        // Half 0 and half 250 give mean 125/255 and contrast 125/128 (deviation 125), and the 250
        // half counts as glare.
        val (mean, contrast, glare) = ImageStatsMath.meanContrastGlare(grid(4, 4) { x, _ -> if (x < 2) 0 else 250 })
        assertEquals(125f / 255f, mean, 1e-4f)
        assertEquals(125f / 128f, contrast, 1e-4f)
        assertEquals(0.5f, glare, 1e-6f)
    }

    @Test
    fun sharpnessFromLaplacianVariance() {
        assertEquals(0f, ImageStatsMath.laplacianVariance(grid(8, 8) { _, _ -> 90 }, 8, 8))
        // Two columns leave no inner pixel, so the result is 0.
        assertEquals(0f, ImageStatsMath.laplacianVariance(grid(2, 8) { x, _ -> x * 200 }, 2, 8))
        // Each pixel's 4-neighbour Laplacian on this checkerboard is ±800, so the variance is 640
        // 000.
        val checker = ImageStatsMath.laplacianVariance(grid(8, 8) { x, y -> if ((x + y) % 2 == 0) 0 else 200 }, 8, 8)
        assertEquals(640_000f, checker, 1f)
        assertEquals(0.5f to 2f / 3f, ImageStatsMath.blurAndComplexity(80f))
    }

    @Test
    fun frameDiffAndHashDistance() {
        val left = grid(16, 16) { x, _ -> if (x < 8) 20 else 220 }
        val right = grid(16, 16) { x, _ -> if (x < 8) 220 else 20 }
        assertEquals(0f, ImageStatsMath.frameDiffEnergy(null, left))
        // A previous frame of another size counts as full change.
        assertEquals(1f, ImageStatsMath.frameDiffEnergy(ByteArray(3), left))
        assertEquals(200f / 255f, ImageStatsMath.frameDiffEnergy(left, right), 1e-5f)
        val a = ImageStatsMath.averageHash(left, 16, 16)
        val b = ImageStatsMath.averageHash(right, 16, 16)
        // The mirrored halves differ in all 64 bits; an empty list gives that maximum too.
        assertEquals(64, ImageStatsMath.hammingDistance(a, b))
        assertEquals(0, ImageStatsMath.minHammingTo(a, listOf(b, a)))
        assertEquals(64, ImageStatsMath.minHammingTo(a, emptyList()))
    }
}
