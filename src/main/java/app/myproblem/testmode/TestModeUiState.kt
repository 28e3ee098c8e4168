/*
 * Holds one immutable snapshot of the test-mode screen: feed and scenario flags, packet counters,
 * filled sectors, timings, permission and error status, the capture request and the coach log.
 */
package app.myproblem.testmode

/**
 * Every field has a default, so TestModeUiState() is a complete starting state and changes are
 * made through copy.
 */
data class TestModeUiState(
    val feedOn: Boolean = false,
    val scenarioActive: Boolean = true,
    val lastPacket: ContextPacket? = null,
    val lastJson: String = "",
    val worthyCount: Int = 0,
    val sendCount: Int = 0,
    val dropCount: Int = 0,
    val dropsByReason: Map<String, Int> = emptyMap(),
    val sectorsFilled: Set<Int> = emptySet(),
    val perf: PerfStats = PerfStats(),
    val permissionNeeded: Boolean = false,
    val error: String? = null,
    val debugHintMode: DebugHintMode = DebugHintMode.OFF,
    val captureRequest: CaptureRequest? = null,
    // Active reference pack stamp and rolling coach log.
    val packVersion: String = "none",
    val packSource: String = "none",
    val coachLog: List<CoachLogEntry> = emptyList(),
)
