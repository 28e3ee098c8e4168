/*
 * Holds one parsed test pack: its version, thresholds, provenance entries, coach defaults,
 * optional signature and origin label, with NONE as the empty fallback.
 */
package app.myproblem.testmode

/** On-device test pack parsed from the pack manifest. */
data class OnDevicePack(
    val version: String,
    val minApp: Int = 1,
    val packDisabled: Boolean = false,
    val thresholds: PackThresholds = PackThresholds(),
    val hfProvenance: List<HfProvenance> = emptyList(),
    val coachDefaults: Map<String, String> = emptyMap(),
    val signature: String? = null,
    val source: String = "none",
) {
    companion object {
        val NONE = OnDevicePack(version = "none", source = "none")
    }
}
