/*
 * Runs ML Kit Latin text recognition on JPEG frames one at a time and drops any frame offered
 * while an earlier recognition is still unfinished. tryRecognizeJpeg claims the busy flag, decodes
 * the bytes to a bitmap and passes it to the recognizer. On success it collapses whitespace,
 * stores the text and time, and reports whether the text changed. The complete listener recycles
 * the bitmap and clears the flag. Call close after the last frame to release the recognizer.
 */
package app.myproblem.testmode

import android.graphics.BitmapFactory
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-device OCR (ML Kit Text Recognition). Runs asynchronously on JPEG frames and
 * skips new frames while a recognition is still in flight.
 */
class OnDeviceOcr {
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Set by compareAndSet before work starts and cleared only when decoding fails or the task
     * completes, so at most one recognition runs at once.
     */
    private val busy = AtomicBoolean(false)

    @Volatile
    var lastText: String = ""
        private set

    /** @return true if a decode was started; onResult receives (text, changed). */
    fun tryRecognizeJpeg(jpeg: ByteArray, onResult: (String, Boolean) -> Unit): Boolean {
        if (!busy.compareAndSet(false, true)) return false
        // A null bitmap means the bytes could not be decoded; the flag is cleared first, otherwise
        // every later frame would be refused.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: run {
            busy.set(false)
            return false
        }
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { result ->
                val raw = result.text.trim().replace(Regex("\\s+"), " ")
                // Compares normalized text, so "Hello  world\n" after "Hello world" gives changed
                // = false.
                val changed = raw != lastText
                lastText = raw
                lastMs = System.currentTimeMillis()
                onResult(raw, changed)
            }
            .addOnFailureListener { err ->
                Log.w(TAG, "OCR failed", err)
                // Failure still calls back once, with the previous text and changed = false.
                onResult(lastText, false)
            }
            .addOnCompleteListener {
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                busy.set(false)
            }
        return true
    }

    /**
     * Stays 0 until the first successful recognition; failures do not update it.
     */
    @Volatile
    var lastMs: Long = 0L
        private set

    fun close() {
        recognizer.close()
    }

    companion object {
        private const val TAG = "MyProblemOcr"
        const val MIN_INTERVAL_MS = 500L
        const val MAX_REJECTED = 32
    }
}
