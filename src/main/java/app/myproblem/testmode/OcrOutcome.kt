package app.myproblem.testmode

/**
 * evaluate checks NO_HINT, then EMPTY, then SAME_REJECTED, then MATCH or REJECT.
 */
enum class OcrOutcome {
    /** No text hints on this request — OCR not required. */
    NO_HINT,

    /** Text hints exist but OCR read nothing useful yet. */
    EMPTY,

    /** OCR text satisfies hints. */
    MATCH,

    /** OCR read content that does not match the hints. */
    REJECT,

    /** Same normalized OCR as a prior rejected read — the image must change. */
    SAME_REJECTED,
}
