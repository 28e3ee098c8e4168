/*
 * Two ways of combining hint checks: ALL or ANY.
 */
package app.myproblem.testmode

enum class HintLogic {
    ALL,
    ANY,
}
