/*
 * Judges OCR text against a request's text hints and returns an OcrVerdict. The checks run in a
 * fixed order: no hints gives NO_HINT with score 1, text that is too short gives EMPTY, text
 * already rejected gives SAME_REJECTED, and otherwise the result is MATCH or REJECT. The score is
 * only ever 1 or 0.
 */
package app.myproblem.testmode

/**
 * Text layer: checks OCR text against the [CaptureHint.Text] hints of a [CaptureRequest].
 */
object OcrLayer {

    fun textHints(request: CaptureRequest?): List<CaptureHint.Text> =
        request?.hints.orEmpty().filterIsInstance<CaptureHint.Text>()

    fun hasTextHints(request: CaptureRequest?): Boolean = textHints(request).isNotEmpty()

    /**
     * For example, "  Hello\n  World " becomes "hello world". Entries in rejectedNormalized must
     * be normalized the same way to match.
     */
    fun normalize(text: String): String =
        text.lowercase().replace(Regex("\\s+"), " ").trim()

    fun evaluate(
        request: CaptureRequest?,
        ocrText: String,
        rejectedNormalized: Set<String>,
    ): OcrVerdict {
        val hints = textHints(request)
        if (hints.isEmpty()) {
            return OcrVerdict(OcrOutcome.NO_HINT, 1f, "")
        }
        val raw = ocrText.trim()
        val norm = normalize(raw)
        val minLen = hints.minOfOrNull { it.minLen } ?: 2
        // The length check uses the trimmed raw text, not the normalized form, and applies the
        // smallest minLen among the hints.
        if (raw.length < minLen) {
            return OcrVerdict(OcrOutcome.EMPTY, 0f, "No readable text yet")
        }
        if (norm in rejectedNormalized) {
            return OcrVerdict(
                OcrOutcome.SAME_REJECTED,
                0f,
                "Same text as a rejected read — need a different label/image",
                norm,
                raw,
            )
        }
        // Every hint must pass HintScorers.textMatch on the raw text, so one failing hint rejects
        // the read with no partial score.
        val (ok, score) = hints.all { HintScorers.textMatch(it, raw).first }.let { allOk ->
            allOk to if (allOk) 1f else 0f
        }
        return if (ok) {
            OcrVerdict(OcrOutcome.MATCH, score, "Text matches — would send to server", norm, raw)
        } else {
            OcrVerdict(
                OcrOutcome.REJECT,
                score,
                "Text not what we want — keep scanning for a new image",
                norm,
                raw,
            )
        }
    }
}
