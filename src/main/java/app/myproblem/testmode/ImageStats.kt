package app.myproblem.testmode

/**
 * hsvSampleCount counts HSV triples, not floats, so hsvSamples holds at least three times that
 * many.
 */
data class ImageStats(
    val brightness: Float,
    val contrast: Float,
    val blurScore: Float,
    val laplacianVar: Float,
    val complexity: Float,
    val glareScore: Float,
    val frameDiffEnergy: Float,
    val pHash: Long,
    val width: Int,
    val height: Int,
    /** HSV samples: stride 3 floats = H (0–360), S (0–1), V (0–1). Null if unavailable. */
    val hsvSamples: FloatArray? = null,
    val hsvSampleCount: Int = 0,
    /** Blob aspect ratio, or null if no blob. */
    val blobAspect: Float? = null,
)
