package app.myproblem.testmode

/** Phone attitude in degrees, turn rate in rad/s and a 0–1 shake figure. */
data class AttitudeSnapshot(
    val yawDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    val gyroMag: Float = 0f,
    val shakeScore: Float = 0f,
)
