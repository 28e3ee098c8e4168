package app.myproblem.testmode

/** Per-pack quality overrides (null = no override). */
data class PackThresholds(
    val shakeDrop: Float? = null,
    val blurDrop: Float? = null,
    val colorMinFraction: Float? = null,
    val yawTolDeg: Float? = null,   // yaw tolerance override (deg)
)
