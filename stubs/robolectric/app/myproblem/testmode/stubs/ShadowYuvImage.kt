// Stand-in for the platform's JPEG encoder behind YuvImage.compressToJpeg, which Robolectric does
// not implement (it returns false and writes nothing): encodes the NV21 data for real with ImageIO.
// Registered in src/test/resources/robolectric.properties.
package app.myproblem.testmode.stubs

import android.graphics.Rect
import android.graphics.YuvImage
import app.myproblem.testmode.HintScorers
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    /**
     * Reads the data as NV21 whatever the format, and skips Android's checks: Android also accepts
     * YUY2, and throws on a quality outside 0–100 or a rectangle outside the image.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val stride = image.strides[0]
        val chroma = stride * image.height
        val out = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rectangle.top until rectangle.bottom) {
            for (x in rectangle.left until rectangle.right) {
                val c = chroma + y / 2 * image.strides[1] + x / 2 * 2
                val (r, g, b) = HintScorers.yuvToRgb(
                    data[y * stride + x].toInt() and 0xff, data[c + 1].toInt() and 0xff, data[c].toInt() and 0xff,
                ).map { (it * 255f).toInt() }
                out.setRGB(x - rectangle.left, y - rectangle.top, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(out, null, null), param)
        }
        writer.dispose()
        return true
    }
}
