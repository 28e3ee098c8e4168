// Stand-in for the phone's back camera, which Robolectric opens but never fills with frames: a back
// camera for its shadow CameraManager, and image files turned into the YUV_420_888 frames that
// CameraX hands the app's analyzer (U and V as overlapping slices of one VU run, as devices give).
package app.myproblem.testmode.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import app.myproblem.testmode.Decision
import app.myproblem.testmode.TestModeViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIn {
    /** The analysis size that CameraPreview asks CameraX for. */
    const val WIDTH = 640
    const val HEIGHT = 480

    fun addBackCamera(context: Context) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
        )
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))) {
            for (halFormat in intArrayOf(0x21, 0x22, 0x23)) map.addOutputSize(halFormat, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    /** An image file scaled to the analysis size, as the camera would deliver the scene. */
    fun frameOf(file: File): Frame {
        val scaled = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        scaled.createGraphics().apply { drawImage(ImageIO.read(file), 0, 0, WIDTH, HEIGHT, null); dispose() }
        return frameOf(scaled)
    }

    /**
     * BT.601 full-range RGB to YUV 4:2:0, the inverse of what HintScorers.yuvToRgb reads. Each row
     * is followed by [padding] unused bytes, as on devices that align their rows.
     */
    fun frameOf(image: BufferedImage, padding: Int = 0): Frame {
        val w = image.width
        val h = image.height
        val stride = w + padding
        val y = ByteArray(stride * h)
        val vu = ByteArray(stride * h / 2)
        for (row in 0 until h) {
            for (col in 0 until w) {
                val rgb = image.getRGB(col, row)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                y[row * stride + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b)
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * stride + col
                    vu[i] = clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128)
                    vu[i + 1] = clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128)
                }
            }
        }
        return Frame(w, h, y, vu, stride)
    }

    private fun clamp(v: Double): Byte = v.toInt().coerceIn(0, 255).toByte()

    /** Hands a frame to the analyzer on the executor that MainActivity gives CameraX, and waits. */
    fun deliver(vm: TestModeViewModel, frame: ImageProxy) {
        vm.analysisExecutor.submit { vm.imageAnalyzer.analyze(frame) }.get()
    }

    /** [deliver], then runs the main looper until an OCR verdict for a kept frame has landed. */
    fun feed(vm: TestModeViewModel, frame: ImageProxy) {
        deliver(vm, frame)
        runMainLooperUntil { vm.state.value.lastPacket?.decision != Decision.KEEP }
        // Routine drops publish at most every 100 ms.
        Thread.sleep(110)
    }

    /** Runs the main looper, as the phone would, until [done] holds (15 s at most). */
    fun runMainLooperUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    class Frame(private val w: Int, private val h: Int, y: ByteArray, vu: ByteArray, stride: Int = w) : ImageProxy {
        var closed = false
            private set
        private var crop = Rect(0, 0, w, h)
        private val planes = arrayOf(
            plane(ByteBuffer.wrap(y), stride, 1),
            plane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), stride, 2),
            plane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), stride, 2),
        )
        private val info = object : ImageInfo {
            private val ts = System.nanoTime()
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp(): Long = ts
            // Always 0 here, whereas CameraX works this out from the sensor orientation and target
            // rotation, which gives 90 for this 90-degree back camera held upright.
            override fun getRotationDegrees(): Int = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }

        /**
         * Only sets the flag, whereas closing a CameraX frame releases the image it wraps, after
         * which its planes can no longer be read.
         */
        override fun close() {
            closed = true
        }

        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, w, h)
        }
        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getHeight(): Int = h
        override fun getWidth(): Int = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*planes)
        override fun getImageInfo(): ImageInfo = info
        /**
         * Always null, whereas a CameraX camera frame returns the android.media.Image it wraps.
         */
        override fun getImage(): android.media.Image? = null

        private fun plane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride(): Int = rowStride
            override fun getPixelStride(): Int = pixelStride
            override fun getBuffer(): ByteBuffer = buffer
        }
    }
}
