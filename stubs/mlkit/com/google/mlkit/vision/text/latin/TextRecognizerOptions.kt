// Stand-in for ML Kit's Latin TextRecognizerOptions: the recognizer reads English (Tesseract "eng").
package com.google.mlkit.vision.text.latin

/**
 * ML Kit's class also offers a Builder, which this stub lacks.
 */
class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
