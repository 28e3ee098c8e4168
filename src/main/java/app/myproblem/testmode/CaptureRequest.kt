/*
 * Describes what a capture must satisfy: an id, a mode, hints combined under a HintLogic, and
 * coach text for the user. The companion builds three fixed debug requests, each holding a single
 * hint under HintLogic.ALL.
 */
package app.myproblem.testmode

data class CaptureRequest(
    val id: String,
    val mode: String = "filter",
    val hints: List<CaptureHint> = emptyList(),
    val logic: HintLogic = HintLogic.ALL,
    val coach: String = "",
) {
    /**
     * A request is active only when it has at least one hint, so a bare CaptureRequest(id) is
     * inactive whatever its mode or coach.
     */
    fun isActive(): Boolean = hints.isNotEmpty()

    companion object {
        /** Debug request that needs a fixed blue hue in frame. */
        fun requireBlueDemo(): CaptureRequest = CaptureRequest(
            id = "cr_demo_blue",
            hints = listOf(
                CaptureHint.Color(
                    hueDeg = 210f,
                    tolerance = 0.45f,
                    minCoverage = 0.4f,
                    minSat = 28f,
                    minSatPct = 0.4f,
                    confidenceMin = 0.5f,
                    minAreaRatio = 0.04f,
                    label = "that blue",
                ),
            ),
            logic = HintLogic.ALL,
            coach = "Get more blue in frame (debug hint)",
        )

        // sectorName goes into the id and coach text unchanged, so "NE" gives id
        // cr_demo_sector_NE.
        fun requireSectorDemo(sectorName: String): CaptureRequest = CaptureRequest(
            id = "cr_demo_sector_$sectorName",
            hints = listOf(
                CaptureHint.Angle(sectorName, null, 22f),
            ),
            logic = HintLogic.ALL,
            coach = "Turn to face $sectorName (debug hint)",
        )

        // With a blank contains, the coach shows a generic OCR prompt; otherwise it quotes the
        // substring.
        fun requireTextDemo(contains: String = ""): CaptureRequest = CaptureRequest(
            id = "cr_demo_text",
            hints = listOf(
                CaptureHint.Text(contains = contains, minLen = 2),
            ),
            logic = HintLogic.ALL,
            coach = if (contains.isBlank()) "Point at readable text (OCR)" else "Find text containing \"$contains\"",
        )
    }
}
