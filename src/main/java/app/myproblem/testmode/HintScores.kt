/*
 * Holds one scoring result; the defaults describe a request that passed with nothing scored.
 */
package app.myproblem.testmode

data class HintScores(
    val colorMatch: Float = 1f,
    val shapeMatch: Float = 1f,
    val textMatch: Float = 1f,
    val poseErrDeg: Float = 0f,
    val passed: Boolean = true,
    val failLabel: String = "",
)
