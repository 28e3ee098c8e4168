package app.myproblem.testmode

/** Forced hint mode for debugging. */
enum class DebugHintMode {
    /**
     * OFF leaves hints unforced.
     */
    OFF,
    REQUIRE_BLUE,
    REQUIRE_SECTOR_NE,
    REQUIRE_TEXT,
}
