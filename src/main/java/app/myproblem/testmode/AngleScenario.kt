/*
 * Turns a yaw in degrees into one of eight compass sectors and its short name.
 */
package app.myproblem.testmode

/**
 * Eight 45° yaw sectors as AngleGauge draws them: sector 0 starts at north (12 o'clock), then
 * clockwise.
 */
object AngleScenario {
    private val NAMES = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /**
     * Double modulo folds negatives first: -10 becomes 350, and 350/45 ≈ 7.8 truncates to sector
     * 7.
     */
    fun sectorFromYaw(yawDeg: Float): Int = ((((yawDeg % 360f) + 360f) % 360f) / 45f).toInt() % 8

    fun nameFor(sector: Int): String = NAMES[sector]
}
