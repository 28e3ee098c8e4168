package app.myproblem.testmode

/** OCR verdict: outcome, text match score, message and normalized/display text. */
data class OcrVerdict(
    val outcome: OcrOutcome,
    val textMatch: Float,
    val message: String,
    val normalized: String = "",
    val display: String = "",
)
