// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition). process() writes the
// image as PNG to a temporary file and reads it with Debian's Tesseract (`tesseract FILE stdout`,
// packages tesseract-ocr and tesseract-ocr-eng) on a worker thread, then completes a real
// play-services Task with the text, or fails it with the error.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "TesseractOcr").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            png.delete()
            source.setException(e)
            return source.task
        }
        worker.execute {
            try {
                // Each image is read by a separate tesseract process, one at a time, which must be
                // on the PATH. A missing program fails the task, whereas ML Kit reads on the
                // device itself.
                val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.language, "--psm", "3")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                val out = proc.inputStream.bufferedReader().readText()
                if (proc.waitFor() != 0) throw IOException("tesseract exited with ${proc.exitValue()}")
                source.setResult(Text(out.trim()))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }
        return source.task
    }

    fun close() {
        worker.shutdown()
    }
}
