/*
 * Immutable log line: id, timestamp, category and message text.
 */
package app.myproblem.testmode

data class CoachLogEntry(
    val id: Long,
    val tsMs: Long,
    val kind: CoachKind,
    val message: String,
)
