package app.myproblem.testmode

/**
 * Category of a coach log entry, chosen per message by the tracker.
 */
enum class CoachKind {
    /** Neutral event (hint change, reset). */
    INFO,
    /** Something worth capturing just appeared (KEEP/SEND). */
    NEW,
    /** Sustained problem worth fixing. */
    WARN,
    /** Issue resolved (e.g. sharp again). */
    OK,
}
