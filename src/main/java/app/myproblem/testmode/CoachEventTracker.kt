/*
 * Turns per-frame ContextPacket results, feed toggles, hint changes, resets and OCR verdicts into
 * a bounded, newest-first log of CoachLogEntry items. Between onPacket calls it keeps the current
 * drop reason, the time that reason began, whether its warning was already logged, a blur flag and
 * the last KEEP/SEND sector. Each handler returns only the entries it just created, while snapshot
 * copies the whole log. Calls must arrive in time order, because held time is nowMs minus the
 * stored start.
 */
package app.myproblem.testmode

/**
 * Turns per-frame packet outcomes into sparse coach log entries.
 *
 * Sustained drop reasons appear after [sustainMs]; same-scene waits [sameSceneMs].
 * OCR verdicts ([OcrVerdict]) log immediately. Successful capture logs once. Focus recovery logs once.
 */
class CoachEventTracker(
    private val sustainMs: Long = 1_000L,
    private val sameSceneMs: Long = 1_500L,
    private val maxEntries: Int = 48,
) {
    /**
     * Newest entry is at the front; append trims from the back.
     */
    private val entries = ArrayDeque<CoachLogEntry>()
    /**
     * reset does not touch this, so ids keep increasing across sessions.
     */
    private var nextId = 1L

    private var activeReason: DropReason? = null
    private var reasonSinceMs = 0L
    /**
     * Set once a reason's warning is logged, so one continuous run warns at most once.
     */
    private var sustainedEmittedFor: DropReason? = null

    /**
     * Armed only by a logged BLUR warning and cleared when the recovery message is logged.
     */
    private var wasBlurry = false
    /**
     * Sector of the last KEEP or SEND packet, quoted in the DUPLICATE warning.
     */
    private var lastWorthySector: String? = null

    fun reset() {
        entries.clear()
        activeReason = null
        reasonSinceMs = 0L
        sustainedEmittedFor = null
        lastWorthySector = null
        wasBlurry = false
    }

    /**
     * Returns a copy, so later appends do not change what callers hold.
     */
    fun snapshot(): List<CoachLogEntry> = entries.toList()

    fun onPacket(packet: ContextPacket, nowMs: Long = packet.tsMs): List<CoachLogEntry> {
        val out = ArrayList<CoachLogEntry>(2)
        val reason = packet.dropReason

        when {
            // Any decision other than KEEP or SEND counts as a drop. A new reason only restarts
            // the timer and logs nothing on that packet.
            packet.decision != Decision.KEEP && packet.decision != Decision.SEND -> {
                if (activeReason != reason) {
                    activeReason = reason
                    reasonSinceMs = nowMs
                    sustainedEmittedFor = null
                } else {
                    // Example with defaults: BLUR at 1000, 1500 and 2000 ms first sets the start,
                    // then holds 500, then 1000, which meets the threshold and logs one WARN.
                    val held = nowMs - reasonSinceMs
                    if (sustainedEmittedFor != reason && held >= sustainThreshold(reason)) {
                        // Reasons without a message never set sustainedEmittedFor, so they are
                        // rechecked on every packet without logging.
                        sustainedMessage(reason, packet)?.let { msg ->
                            out.add(append(nowMs, CoachKind.WARN, msg))
                            sustainedEmittedFor = reason
                            if (reason == DropReason.BLUR) wasBlurry = true
                        }
                    }
                }
            }
            else -> {
                // KEEP always logs. SEND logs only when sendReady, with OCR text cut to 40
                // characters.
                if (packet.decision == Decision.KEEP) {
                    out.add(
                        append(
                            nowMs,
                            CoachKind.NEW,
                            "New clear view · sector ${packet.sectorName} — running OCR…",
                        ),
                    )
                } else if (packet.sendReady) {
                    val ocrBit = if (packet.ocrText.isNotBlank()) " · \"${packet.ocrText.take(40)}\"" else ""
                    out.add(
                        append(
                            nowMs,
                            CoachKind.NEW,
                            "Ask satisfied — would send · sector ${packet.sectorName}$ocrBit",
                        ),
                    )
                }
                if (wasBlurry) {
                    out.add(append(nowMs, CoachKind.OK, "Focus looks good again"))
                    wasBlurry = false
                }
                // Ending the drop run means the next drop of any reason starts timing from zero.
                activeReason = null
                sustainedEmittedFor = null
                lastWorthySector = packet.sectorName
            }
        }

        // This also runs after a drop. A drop for another reason, such as DARK, counts as focus
        // regained, while MOTION keeps the flag set.
        if (wasBlurry && reason != DropReason.BLUR && reason != DropReason.MOTION) {
            out.add(append(nowMs, CoachKind.OK, "Focus looks good again"))
            wasBlurry = false
        }

        return out
    }

    fun onFeed(on: Boolean, nowMs: Long): List<CoachLogEntry> {
        // Restarting the timing stops a drop run that spans a toggle from warning early; the blur
        // flag and last sector are kept.
        resetSustain()
        val msg = if (on) "Feed on — watching for a new clear view" else "Feed off"
        return listOf(append(nowMs, CoachKind.INFO, msg))
    }

    /**
     * A null coach falls back to the built-in phrase for that mode.
     */
    fun onHint(mode: DebugHintMode, coach: String?, nowMs: Long): List<CoachLogEntry> {
        val msg = when (mode) {
            DebugHintMode.OFF -> "Hint cleared — any unique clear frame counts"
            DebugHintMode.REQUIRE_BLUE -> "Hint: need blue in frame — ${coach ?: "get more blue"}"
            DebugHintMode.REQUIRE_SECTOR_NE -> "Hint: face NE — ${coach ?: "turn to NE"}"
            DebugHintMode.REQUIRE_TEXT -> "Hint: OCR — ${coach ?: "point at readable text"}"
        }
        return listOf(append(nowMs, CoachKind.INFO, msg))
    }

    /**
     * Clears the log first, so the reset message becomes the only entry.
     */
    fun onReset(nowMs: Long): List<CoachLogEntry> {
        reset()
        return listOf(append(nowMs, CoachKind.INFO, "Session reset — ready for a new image"))
    }

    fun onOcrVerdict(verdict: OcrVerdict, nowMs: Long): List<CoachLogEntry> {
        // Text longer than 60 characters becomes its first 57 plus an ellipsis.
        val preview = if (verdict.display.length > 60) {
            verdict.display.take(57) + "…"
        } else {
            verdict.display
        }
        return when (verdict.outcome) {
            OcrOutcome.MATCH -> listOf(
                append(
                    nowMs,
                    CoachKind.NEW,
                    "OCR match — would send: \"$preview\"",
                ),
            )
            OcrOutcome.REJECT -> listOf(
                append(
                    nowMs,
                    CoachKind.WARN,
                    "OCR reject \"$preview\" — find a new image (not this text)",
                ),
            )
            OcrOutcome.SAME_REJECTED -> listOf(
                append(
                    nowMs,
                    CoachKind.WARN,
                    "OCR same rejected text — keep panning",
                ),
            )
            OcrOutcome.EMPTY -> listOf(
                append(
                    nowMs,
                    CoachKind.WARN,
                    "Kept frame but no readable text — try closer",
                ),
            )
            // NO_HINT logs nothing.
            OcrOutcome.NO_HINT -> emptyList()
        }
    }

    /**
     * DUPLICATE waits sameSceneMs, 1500 ms by default; every other reason waits sustainMs.
     */
    private fun sustainThreshold(reason: DropReason): Long = when (reason) {
        DropReason.DUPLICATE -> sameSceneMs
        else -> sustainMs
    }

    private fun sustainedMessage(reason: DropReason, packet: ContextPacket): String? = when (reason) {
        DropReason.DUPLICATE -> {
            val hint = lastWorthySector?.let { " (last new: $it)" } ?: ""
            "Same scene still in view$hint — pan or change angle for something new"
        }
        DropReason.BLUR -> "Out of focus for 1s+ — hold still or move closer"
        DropReason.MOTION -> "Shaking for 1s+ — brace the phone"
        DropReason.DARK -> "Too dark for 1s+ — add light or face a brighter area"
        DropReason.BRIGHT -> "Too bright for 1s+ — reduce glare / tilt away from lights"
        DropReason.GLARE -> "Glare for 1s+ — angle away from reflections"
        DropReason.WRONG_ANGLE -> "Already captured ${packet.sectorName} — turn to an empty sector"
        // A non-blank packet coach replaces the generic text; a blank fail label reads as
        // "target".
        DropReason.WRONG_TARGET -> packet.coach.ifBlank {
            "Hint miss (${packet.hintFailLabel.ifBlank { "target" }}) for 1s+ — adjust framing"
        }
        DropReason.WRONG_TEXT -> "Wrong / missing text for 1s+ — pan to a different label or plate"
        DropReason.SAME_TEXT -> "Same rejected text for 1s+ — need a new image with different text"
        DropReason.OCR_PENDING -> null
        DropReason.FEED_OFF -> null
        DropReason.NONE -> null
    }

    /**
     * Clears only timing state, unlike reset, which also empties the log.
     */
    private fun resetSustain() {
        activeReason = null
        reasonSinceMs = 0L
        sustainedEmittedFor = null
    }

    /**
     * With maxEntries 48, the 49th append evicts the oldest entry.
     */
    private fun append(tsMs: Long, kind: CoachKind, message: String): CoachLogEntry {
        val entry = CoachLogEntry(nextId++, tsMs, kind, message)
        entries.addFirst(entry)
        while (entries.size > maxEntries) entries.removeLast()
        return entry
    }
}
