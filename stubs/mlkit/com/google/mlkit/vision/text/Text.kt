// Stand-in for ML Kit's recognized Text (com.google.mlkit:text-recognition): the text read.
package com.google.mlkit.vision.text

/**
 * Only the whole text is kept; ML Kit's Text also gives blocks, lines and elements.
 */
class Text(val text: String)
