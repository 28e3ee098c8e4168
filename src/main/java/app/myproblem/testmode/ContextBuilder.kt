/*
 * Turns one frame's image statistics, device attitude and optional capture request into a
 * ContextPacket that says DROP, KEEP or SEND and why. decide runs a fixed chain of checks in
 * priority order, and the first one that fails sets the decision. A frame that passes every check
 * but still needs text matching is held as KEEP with OCR_PENDING. The caller then passes that kept
 * packet and an OCR verdict to afterOcr, which settles it as SEND or DROP. packet flattens all
 * inputs into the row, and log writes the row as JSON to logcat.
 */
package app.myproblem.testmode

import android.util.Log

/** Builds enriched [ContextPacket] rows and applies hint policy. */
object ContextBuilder {
    const val TAG = "MyProblemCtx"
    /**
     * Default thresholds on a 0..1 scale. The blur and shake values are used only when the pack's
     * own threshold is null; glare, dark, bright and moving always use these constants.
     */
    const val BLUR_DROP = 0.62f
    const val GLARE_DROP = 0.18f
    const val DARK_MAX = 0.12f
    const val BRIGHT_MIN = 0.92f
    const val SHAKE_DROP = 0.85f
    const val MOVING_DIFF = 0.08f
    /**
     * A frame whose uniqueDistance is 7 counts as a duplicate, while 8 passes.
     */
    const val UNIQUE_MIN_HAMMING = 8

    fun decide(
        feedOn: Boolean,
        stats: ImageStats?,
        attitude: AttitudeSnapshot,
        uniqueDistance: Int,
        sectorsFilled: Set<Int>,
        scenarioActive: Boolean,
        tickMs: Long,
        worthyCount: Int,
        dropCount: Int,
        cameraFps: Float,
        analysisFps: Float,
        tsMs: Long = System.currentTimeMillis(),
        captureRequest: CaptureRequest? = null,
        pack: OnDevicePack = OnDevicePack.NONE,
        ocrText: String = "",
    ): ContextPacket {
        val sector = AngleScenario.sectorFromYaw(attitude.yawDeg)
        val sectorName = AngleScenario.nameFor(sector)
        // For example, a shakeScore of 0.9 against the default 0.85 marks the frame as shaking, so
        // it is both moving and dropped with MOTION.
        val shaking = attitude.shakeScore >= (pack.thresholds.shakeDrop ?: SHAKE_DROP)
        // moving is only reported in the packet and never drives the decision; with null stats the
        // diff energy counts as 0, so only shaking can set it.
        val moving = shaking || (stats?.frameDiffEnergy ?: 0f) >= MOVING_DIFF
        val blurDrop = pack.thresholds.blurDrop ?: BLUR_DROP
        // If the pack gives no colour fraction, 4% is the default minimum passed to the hint
        // scorer.
        val colorMin = pack.thresholds.colorMinFraction ?: 0.04f

        // Every branch of the chain below overwrites these starting values.
        var decision = Decision.DROP
        var reason = DropReason.FEED_OFF
        val ocrNeeded = OcrLayer.hasTextHints(captureRequest)
        // Hints are scored with text hints excluded and empty OCR text, so text is judged later
        // through afterOcr. With null stats the scorer still runs, with null samples and a count
        // of 0.
        val hintScores = HintScorers.score(
            request = captureRequest,
            hsvSamples = stats?.hsvSamples,
            sampleCount = stats?.hsvSampleCount ?: 0,
            yawDeg = attitude.yawDeg,
            sectorName = sectorName,
            blobAspect = stats?.blobAspect,
            ocrText = "",
            colorMinFractionDefault = colorMin,
            includeTextHints = false,
        )

        // The order of these checks decides which reason is reported. For example, with the feed
        // on, a shakeScore of 0.5, a blur of 0.3 and a glare of 0.2, the frame drops as GLARE even
        // if it is also too dark.
        if (!feedOn || stats == null) {
            decision = Decision.DROP
            reason = DropReason.FEED_OFF
        } else if (shaking) {
            decision = Decision.DROP
            reason = DropReason.MOTION
        } else if (stats.blurScore >= blurDrop) {
            decision = Decision.DROP
            reason = DropReason.BLUR
        } else if (stats.glareScore >= GLARE_DROP) {
            decision = Decision.DROP
            reason = DropReason.GLARE
        } else if (stats.brightness <= DARK_MAX) {
            decision = Decision.DROP
            reason = DropReason.DARK
        } else if (stats.brightness >= BRIGHT_MIN) {
            decision = Decision.DROP
            reason = DropReason.BRIGHT
        } else if (uniqueDistance < UNIQUE_MIN_HAMMING) {
            decision = Decision.DROP
            reason = DropReason.DUPLICATE
        } else if (scenarioActive && sectorsFilled.contains(sector)) {
            decision = Decision.DROP
            reason = DropReason.WRONG_ANGLE
        } else if (captureRequest?.isActive() == true && !hintScores.passed) {
            decision = Decision.DROP
            reason = DropReason.WRONG_TARGET
        } else if (ocrNeeded) {
            decision = Decision.KEEP
            reason = DropReason.OCR_PENDING
        } else {
            decision = Decision.SEND
            reason = DropReason.NONE
        }

        // sendReady is derived from the decision so that the two can never disagree.
        return packet(
            tsMs = tsMs,
            feedOn = feedOn,
            decision = decision,
            reason = reason,
            tickMs = tickMs,
            stats = stats,
            moving = moving,
            shaking = shaking,
            shakeScore = attitude.shakeScore,
            frameDiffEnergy = stats?.frameDiffEnergy ?: 0f,
            attitude = attitude,
            sector = sector,
            sectorName = sectorName,
            sectorsFilled = sectorsFilled,
            scenarioActive = scenarioActive,
            uniqueDistance = uniqueDistance,
            worthyCount = worthyCount,
            dropCount = dropCount,
            cameraFps = cameraFps,
            analysisFps = analysisFps,
            pack = pack,
            captureRequest = captureRequest,
            hintScores = hintScores,
            ocrText = ocrText,
            sendReady = decision == Decision.SEND,
        )
    }

    /** Merge OCR verdict into a kept packet. */
    fun afterOcr(
        kept: ContextPacket,
        verdict: OcrVerdict,
        captureRequest: CaptureRequest?,
    ): ContextPacket {
        // EMPTY and REJECT both map to WRONG_TEXT. The when has no else branch, so every new OCR
        // outcome needs its own branch here.
        val (decision, reason) = when (verdict.outcome) {
            OcrOutcome.NO_HINT, OcrOutcome.MATCH -> Decision.SEND to DropReason.NONE
            OcrOutcome.EMPTY -> Decision.DROP to DropReason.WRONG_TEXT
            OcrOutcome.REJECT -> Decision.DROP to DropReason.WRONG_TEXT
            OcrOutcome.SAME_REJECTED -> Decision.DROP to DropReason.SAME_TEXT
        }
        // copy keeps every image, attitude and hint field from the kept packet. A blank verdict
        // message falls back to the request's coach text. afterOcr does not check that the packet
        // was really KEEP.
        return kept.copy(
            decision = decision,
            dropReason = reason,
            coach = verdict.message.ifBlank { captureRequest?.coach.orEmpty() },
            textMatch = verdict.textMatch,
            hintFailLabel = when (verdict.outcome) {
                // The "text" label replaces whatever label the hint scorer wrote whenever OCR does
                // not pass.
                OcrOutcome.NO_HINT, OcrOutcome.MATCH -> ""
                else -> "text"
            },
            ocrText = verdict.display.ifBlank { kept.ocrText }.take(200),
            sendReady = decision == Decision.SEND,
        )
    }

    /**
     * With null stats every image field becomes 0 and pHash becomes 0L, so a FEED_OFF row still
     * has all its fields. sectorsFilled becomes a sorted list, and the scenario is recorded as the
     * string "all_angles" or "none".
     */
    private fun packet(
        tsMs: Long,
        feedOn: Boolean,
        decision: Decision,
        reason: DropReason,
        tickMs: Long,
        stats: ImageStats?,
        moving: Boolean,
        shaking: Boolean,
        shakeScore: Float,
        frameDiffEnergy: Float,
        attitude: AttitudeSnapshot,
        sector: Int,
        sectorName: String,
        sectorsFilled: Set<Int>,
        scenarioActive: Boolean,
        uniqueDistance: Int,
        worthyCount: Int,
        dropCount: Int,
        cameraFps: Float,
        analysisFps: Float,
        pack: OnDevicePack,
        captureRequest: CaptureRequest?,
        hintScores: HintScores,
        ocrText: String,
        sendReady: Boolean,
    ) = ContextPacket(
        tsMs = tsMs,
        feedOn = feedOn,
        decision = decision,
        dropReason = reason,
        coach = captureRequest?.coach.orEmpty(),
        tickMs = tickMs,
        brightness = stats?.brightness ?: 0f,
        contrast = stats?.contrast ?: 0f,
        blurScore = stats?.blurScore ?: 0f,
        laplacianVar = stats?.laplacianVar ?: 0f,
        complexity = stats?.complexity ?: 0f,
        glareScore = stats?.glareScore ?: 0f,
        isMoving = moving,
        isShaking = shaking,
        shakeScore = shakeScore,
        frameDiffEnergy = frameDiffEnergy,
        pitchDeg = attitude.pitchDeg,
        rollDeg = attitude.rollDeg,
        yawDeg = attitude.yawDeg,
        gyroMag = attitude.gyroMag,
        sectorId = sector,
        sectorName = sectorName,
        sectorsFilled = sectorsFilled.sorted(),
        scenario = if (scenarioActive) "all_angles" else "none",
        pHash = stats?.pHash ?: 0L,
        uniqueDistance = uniqueDistance,
        worthyCount = worthyCount,
        dropCount = dropCount,
        cameraFps = cameraFps,
        analysisFps = analysisFps,
        width = stats?.width ?: 0,
        height = stats?.height ?: 0,
        packVersion = pack.version,
        captureRequestId = captureRequest?.id,
        colorMatch = hintScores.colorMatch,
        shapeMatch = hintScores.shapeMatch,
        textMatch = hintScores.textMatch,
        poseErrDeg = hintScores.poseErrDeg,
        hintFailLabel = hintScores.failLabel,
        ocrText = ocrText.take(200),
        sendReady = sendReady,
    )

    /**
     * Logs at info level under TAG, one JSON line per packet.
     */
    fun log(packet: ContextPacket) {
        Log.i(TAG, packet.toJson().toString())
    }
}
