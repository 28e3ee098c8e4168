/*
 * Measures CameraX YUV frames for the capture decision. analyze downsamples the luma plane into a
 * small grey grid and passes it to ImageStatsMath for brightness, contrast, glare, blur,
 * complexity, change from the previous grid, and an average hash. It also samples HSV colours on
 * an 8x8 grid. The previous grid is kept between calls, so motion energy depends on frames
 * arriving in order. A bounded list of remembered hashes gives the uniqueness distance, and
 * resetUniqueness clears it together with the previous grid. The companion converts a frame to
 * JPEG.
 */
package app.myproblem.testmode

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import kotlin.collections.ArrayDeque
import kotlin.math.max

class FrameAnalyzer {
    /**
     * Holds the grey grid from the previous analyze call; it is null on the first frame and after
     * a reset.
     */
    private var lastGray: ByteArray? = null
    private var lastW = 0
    private var lastH = 0
    /**
     * Holds up to 24 hashes, oldest first, added through rememberWorthy.
     */
    private val worthyHashes = ArrayDeque<Long>()

    fun analyze(image: ImageProxy): ImageStats {
        val w = image.width
        val h = image.height
        val yPlane = image.planes[0]
        // duplicate gives a view with its own position and limit, so the frame's buffer state is
        // left alone.
        val yBuf = yPlane.buffer.duplicate()
        val rowStride = yPlane.rowStride
        val pxStride = yPlane.pixelStride

        // Downsample the luma plane to roughly a 64x48 grid.
        val stepX = max(1, w / 64)
        // For frames smaller than 64x48 the step is clamped to 1, so every pixel is sampled.
        val stepY = max(1, h / 48)
        // Rounded up, as the loop below samples a partial last step too (1080 rows, step 22: 50).
        val gw = (w + stepX - 1) / stepX
        val gh = (h + stepY - 1) / stepY
        // The grid size matches the loop's visit count exactly. For example, 1920x1080 gives steps
        // of 30 and 22 and a 64x50 grid of 3200 bytes.
        val gray = ByteArray(gw * gh)
        var gi = 0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                // Using the row and pixel strides skips row padding in the plane.
                val idx = y * rowStride + x * pxStride
                gray[gi++] = yBuf.get(idx)
                x += stepX
            }
            y += stepY
        }

        val (bright, contrast, glare) = ImageStatsMath.meanContrastGlare(gray)
        val lap = ImageStatsMath.laplacianVariance(gray, gw, gh)
        val (blur, complexity) = ImageStatsMath.blurAndComplexity(lap)
        // This must run before lastGray is overwritten below, since it compares against the
        // previous frame's grid.
        val diff = ImageStatsMath.frameDiffEnergy(lastGray, gray)
        val hash = ImageStatsMath.averageHash(gray, gw, gh)

        val (hsv, hsvN) = sampleHsv(image, maxSamples = 96)

        lastGray = gray
        lastW = gw
        lastH = gh

        // width and height are those of the full frame, not the grid.
        return ImageStats(
            brightness = bright,
            contrast = contrast,
            blurScore = blur,
            laplacianVar = lap,
            complexity = complexity,
            glareScore = glare,
            frameDiffEnergy = diff,
            pHash = hash,
            width = w,
            height = h,
            hsvSamples = hsv,
            hsvSampleCount = hsvN,
        )
    }

    private fun sampleHsv(image: ImageProxy, maxSamples: Int): Pair<FloatArray, Int> {
        // Frames with fewer than three planes yield no colour samples and a count of 0.
        if (image.planes.size < 3) return FloatArray(0) to 0
        val w = image.width
        val h = image.height
        val yP = image.planes[0]
        val uP = image.planes[1]
        val vP = image.planes[2]
        val yBuf = yP.buffer.duplicate()
        val uBuf = uP.buffer.duplicate()
        val vBuf = vP.buffer.duplicate()
        val yRow = yP.rowStride
        val yPx = yP.pixelStride
        val uRow = uP.rowStride
        val uPx = uP.pixelStride
        val vRow = vP.rowStride
        val vPx = vP.pixelStride

        val grid = 8
        val out = FloatArray(maxSamples * 3)
        var n = 0
        for (gy in 0 until grid) {
            for (gx in 0 until grid) {
                // An 8x8 grid has only 64 cells, so with maxSamples at 96 this break never fires.
                // It would also exit only the inner loop.
                if (n >= maxSamples) break
                // Samples the centre of each cell; for example, at a width of 640, gx 0 gives x
                // 40.
                val x = ((gx + 0.5f) / grid * w).toInt().coerceIn(0, w - 1)
                val y = ((gy + 0.5f) / grid * h).toInt().coerceIn(0, h - 1)
                val yi = y * yRow + x * yPx
                if (yi !in 0 until yBuf.capacity()) continue
                val yv = yBuf.get(yi).toInt() and 0xff
                // Chroma is read at half resolution in both axes, as in 4:2:0.
                val cx = x / 2
                val cy = y / 2
                val ui = cy * uRow + cx * uPx
                val vi = cy * vRow + cx * vPx
                // Out-of-range samples are skipped, so n can fall below 64. Only the first n
                // triples of out are filled and the rest stay zero.
                if (ui !in 0 until uBuf.capacity() || vi !in 0 until vBuf.capacity()) continue
                val u = uBuf.get(ui).toInt() and 0xff
                val v = vBuf.get(vi).toInt() and 0xff
                val rgb = HintScorers.yuvToRgb(yv, u, v)
                HintScorers.rgbToHsv(rgb[0], rgb[1], rgb[2], out, n * 3)
                n++
            }
        }
        return out to n
    }

    /**
     * Gives the smallest bit distance from the hash to any remembered hash; ContextBuilder treats
     * a result under 8 as a duplicate.
     */
    fun uniqueDistance(hash: Long): Int =
        ImageStatsMath.minHammingTo(hash, worthyHashes)

    fun rememberWorthy(hash: Long) {
        worthyHashes.addLast(hash)
        // Caps memory at 24 hashes by evicting the oldest.
        while (worthyHashes.size > 24) worthyHashes.removeFirst()
    }

    fun resetUniqueness() {
        worthyHashes.clear()
        lastGray = null
        lastW = 0
        lastH = 0
    }

    companion object {
        fun yuvToJpeg(image: ImageProxy, quality: Int = 70): ByteArray? {
            // Returns null for any format other than YUV_420_888.
            if (image.format != ImageFormat.YUV_420_888) return null
            val (yP, uP, vP) = image.planes
            val yBuf = yP.buffer
            val uBuf = uP.buffer
            val vBuf = vP.buffer
            val w = image.width
            val h = image.height
            val nv21 = ByteArray(w * h * 3 / 2)
            // Each plane is read through its own row and pixel strides, so padded rows and planar
            // chroma give the same NV21 layout: all Y rows, then V and U interleaved, V first.
            for (row in 0 until h) for (col in 0 until w) {
                nv21[row * w + col] = yBuf.get(row * yP.rowStride + col * yP.pixelStride)
            }
            for (row in 0 until h / 2) for (col in 0 until w / 2) {
                // The chroma pairs start after the w*h luma bytes. For example, with w=4 and h=2,
                // chroma row 0, column 1 lands at index 10.
                val i = w * h + row * w + col * 2
                nv21[i] = vBuf.get(row * vP.rowStride + col * vP.pixelStride)
                nv21[i + 1] = uBuf.get(row * uP.rowStride + col * uP.pixelStride)
            }
            val yuv = YuvImage(
                nv21,
                ImageFormat.NV21,
                w,
                h,
                null,
            )
            val out = ByteArrayOutputStream()
            // Compresses the full frame; quality defaults to 70.
            yuv.compressToJpeg(
                Rect(0, 0, w, h),
                quality,
                out,
            )
            return out.toByteArray()
        }
    }
}
