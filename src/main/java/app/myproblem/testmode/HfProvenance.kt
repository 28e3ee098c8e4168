/*
 * Holds a repository id, revision and role as plain values.
 */
package app.myproblem.testmode

data class HfProvenance(
    val repoId: String,
    val revision: String,
    val role: String,
)
