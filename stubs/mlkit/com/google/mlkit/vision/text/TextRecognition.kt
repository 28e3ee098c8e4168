// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition), whose engine is an
// Android-only native library: getClient gives a recognizer backed by Debian's Tesseract.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options)
}
