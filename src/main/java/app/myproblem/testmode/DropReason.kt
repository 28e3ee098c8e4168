/*
 * Why a frame ended as it did, with a short display label. NONE marks a sent frame and OCR_PENDING
 * a held one.
 */
package app.myproblem.testmode

enum class DropReason(val label: String) {
    NONE("—"),
    BLUR("blur"),
    MOTION("motion/shake"),
    DUPLICATE("duplicate"),
    WRONG_ANGLE("wrong angle"),
    WRONG_TARGET("wrong_target"),
    WRONG_TEXT("wrong_text"),
    SAME_TEXT("same_text"),
    GLARE("glare"),
    DARK("too dark"),
    BRIGHT("too bright"),
    FEED_OFF("feed off"),
    OCR_PENDING("ocr_pending"),
}
