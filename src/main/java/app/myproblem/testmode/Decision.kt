/*
 * The three outcomes for a frame: discard it, hold it, or send it.
 */
package app.myproblem.testmode

enum class Decision {
    DROP,
    KEEP,
    SEND,
}
