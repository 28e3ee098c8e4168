package app.myproblem.testmode

/** Performance timings and frame rates. */
data class PerfStats(
    val lastTickMs: Long = 0,
    val p50Ms: Long = 0,
    val p95Ms: Long = 0,
    val cameraFps: Float = 0f,
    val analysisFps: Float = 0f,
)
