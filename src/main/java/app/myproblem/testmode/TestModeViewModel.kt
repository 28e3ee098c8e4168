/*
 * Runs a local, network-free test pipeline for camera frames. CameraX hands each frame to
 * onAnalysisFrame on a single background thread, where it is scored, turned into a context packet
 * and sorted into DROP, SEND or KEEP. A KEEP frame is also handed to on-device OCR, which finishes
 * the packet through onOcrFinished. Counters, sets and trackers shared by the frame thread and the
 * UI calls are guarded by synchronizing on the view model. Each outcome is pushed into a StateFlow
 * that the UI observes.
 */
package app.myproblem.testmode

import android.app.Application
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Local Test Mode: CameraX frames -> Frame Gate -> CoachEventTracker -> UI. No network.
 */
class TestModeViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val COACH_TAG = "MyProblemCoach"
        /**
         * Non-urgent UI publishes are spaced at least 100 ms apart, so at most about ten per
         * second get through.
         */
        private const val UI_MIN_INTERVAL_NS = 100_000_000L
    }

    private val attitude = AttitudeTracker(app)
    private val analyzer = FrameAnalyzer()
    private val pack: OnDevicePack = OnDevicePackLoader.load(app)
    private val coach = CoachEventTracker()
    private val ocr = OnDeviceOcr()

    /**
     * Holds the last 60 per-frame processing times in milliseconds, which feed the p50/p95
     * figures.
     */
    private val tickSamples = ArrayDeque<Long>()
    /**
     * Holds frame timestamps in nanoseconds from the last second, used to estimate the analysis
     * rate.
     */
    private val analysisTimes = ArrayDeque<Long>()
    private val kept = AtomicLong(0)
    private val sent = AtomicLong(0)
    private val drops = AtomicLong(0)
    private val dropReasons = mutableMapOf<String, Int>()
    private val filledSectors = mutableSetOf<Int>()
    /**
     * Insertion order matters here: the oldest rejected OCR signature is evicted first once the
     * cap is exceeded.
     */
    private val rejectedOcr = LinkedHashSet<String>()
    /**
     * Bumped whenever the capture request changes or the session resets, so OCR results started
     * under an older epoch are ignored.
     */
    private val ocrEpoch = AtomicLong(0)

    private val _state = MutableStateFlow(
        TestModeUiState(
            packVersion = pack.version,
            packSource = pack.source
        )
    )
    val state: StateFlow<TestModeUiState> = _state.asStateFlow()

    /**
     * One thread means frames are analysed strictly one at a time, and its priority is set just
     * below normal.
     */
    val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "MyProblemFrameGate").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    val imageAnalyzer = ImageAnalysis.Analyzer { proxy -> onAnalysisFrame(proxy) }

    init {
        // Reports the loaded pack as one JSON line, including whether it is disabled.
        Log.i(
            ContextBuilder.TAG,
            """{"event":"pack","version":"${pack.version}","source":"${pack.source}","disabled":${pack.packDisabled}}"""
        )
    }

    fun setPermissionNeeded(needed: Boolean) {
        _state.update { it.copy(permissionNeeded = needed) }
    }

    fun setError(msg: String?) {
        _state.update { it.copy(error = msg) }
    }

    @Synchronized
    fun setFeedOn(on: Boolean) {
        // Turning the feed off also clears the analyzer's uniqueness memory, so frames seen
        // earlier are not treated as repeats when the feed resumes.
        if (on) attitude.start() else {
            attitude.stop()
            analyzer.resetUniqueness()
        }
        val events = coach.onFeed(on, System.currentTimeMillis())
        logCoach(events)
        _state.update { it.copy(feedOn = on, coachLog = coach.snapshot()) }
        Log.i(ContextBuilder.TAG, """{"event":"feed","on":$on}""")
    }

    fun toggleFeed() = setFeedOn(!_state.value.feedOn)

    fun toggleScenario() {
        _state.update { it.copy(scenarioActive = !it.scenarioActive) }
    }

    @Synchronized
    fun cycleDebugHint() {
        // Steps through the modes in a fixed ring: OFF, then blue, then NE sector, then text, then
        // back to OFF.
        val next = when (_state.value.debugHintMode) {
            DebugHintMode.OFF -> DebugHintMode.REQUIRE_BLUE
            DebugHintMode.REQUIRE_BLUE -> DebugHintMode.REQUIRE_SECTOR_NE
            DebugHintMode.REQUIRE_SECTOR_NE -> DebugHintMode.REQUIRE_TEXT
            DebugHintMode.REQUIRE_TEXT -> DebugHintMode.OFF
        }
        val req = when (next) {
            DebugHintMode.OFF -> null
            DebugHintMode.REQUIRE_BLUE -> CaptureRequest.requireBlueDemo()
            DebugHintMode.REQUIRE_SECTOR_NE -> CaptureRequest.requireSectorDemo("NE")
            DebugHintMode.REQUIRE_TEXT -> CaptureRequest.requireTextDemo()
        }
        // The new request makes earlier OCR rejections meaningless, and the epoch bump discards
        // OCR still in flight for the old request.
        rejectedOcr.clear()
        ocrEpoch.incrementAndGet()
        val events = coach.onHint(next, req?.coach, System.currentTimeMillis())
        logCoach(events)
        _state.update { it.copy(debugHintMode = next, captureRequest = req, coachLog = coach.snapshot()) }
        Log.i(
            ContextBuilder.TAG,
            """{"event":"debug_hint","mode":"$next","id":${req?.id?.let { "\"$it\"" } ?: "null"}}"""
        )
    }

    @Synchronized
    fun resetSession() {
        kept.set(0)
        sent.set(0)
        drops.set(0)
        dropReasons.clear()
        filledSectors.clear()
        rejectedOcr.clear()
        ocrEpoch.incrementAndGet()
        analyzer.resetUniqueness()
        tickSamples.clear()
        // Zero marks "never published", so the first packet after a reset is not throttled.
        lastUiPublishNs = 0L
        val events = coach.onReset(System.currentTimeMillis())
        logCoach(events)
        _state.update {
            it.copy(
                lastPacket = null,
                lastJson = "",
                worthyCount = 0,
                sendCount = 0,
                dropCount = 0,
                dropsByReason = emptyMap(),
                sectorsFilled = emptySet(),
                perf = PerfStats(),
                coachLog = coach.snapshot()
            )
        }
        Log.i(ContextBuilder.TAG, """{"event":"reset"}""")
    }

    /**
     * Background thread: quality gate; OCR only on KEEP after worthy. Synchronized, as are the
     * feed, hint, reset and OCR-result calls from the main thread, since all of them change the
     * counts, sets and trackers below.
     */
    @Synchronized
    private fun onAnalysisFrame(image: ImageProxy) {
        // Frames that arrive while the feed is off are closed at once, which releases them back to
        // CameraX.
        if (!_state.value.feedOn) {
            image.close()
            return
        }
        val t0 = System.nanoTime()
        var closed = false
        try {
            val stats = analyzer.analyze(image)
            val ui = _state.value
            val snap = attitude.snapshot()
            val uniq = analyzer.uniqueDistance(stats.pHash)
            // When the pack is disabled, an empty pack is used but keeps the real version and
            // source, so logs and UI still report them.
            val activePack = if (pack.packDisabled) {
                OnDevicePack.NONE.copy(version = pack.version, source = pack.source)
            } else {
                pack
            }

            // Read before this frame's timestamp is recorded, so the rate reflects earlier frames
            // only.
            val fpsNow = fpsFrom(analysisTimes)
            val baseCtx = ContextBuilder.decide(
                feedOn = true,
                stats = stats,
                attitude = snap,
                uniqueDistance = uniq,
                sectorsFilled = filledSectors.toSet(),
                scenarioActive = ui.scenarioActive,
                tickMs = 0L,
                worthyCount = kept.get().toInt(),
                dropCount = drops.get().toInt(),
                cameraFps = fpsNow,
                analysisFps = fpsNow,
                captureRequest = ui.captureRequest,
                pack = activePack
            )

            // Prepare JPEG on the executor thread before closing the ImageProxy.
            val jpegForOcr = if (baseCtx.decision == Decision.KEEP) {
                // Only KEEP frames pay for JPEG encoding, done before close because the image's
                // buffers cannot be read afterwards.
                FrameAnalyzer.yuvToJpeg(image, 55)
            } else {
                null
            }
            image.close()
            // Tells the catch block not to close the image a second time.
            closed = true

            // The measured tick covers analysis, the decision and any JPEG encoding, up to the
            // close.
            val tickMs = (System.nanoTime() - t0) / 1_000_000L
            recordTick(tickMs)
            recordFps(analysisTimes, System.nanoTime())

            val ctx = baseCtx.copy(tickMs = tickMs)
            when (ctx.decision) {
                Decision.DROP -> {
                    drops.incrementAndGet()
                    val reason = ctx.dropReason.label
                    dropReasons[reason] = (dropReasons[reason] ?: 0) + 1
                    // Drops are logged only on every eighth one (the 8th, the 16th and so on),
                    // while SEND and KEEP are always logged.
                    if (drops.get() % 8L == 0L) {
                        ContextBuilder.log(ctx)
                    }
                    val events = coach.onPacket(ctx)
                    logCoach(events)
                    // Plain drops may be throttled, unless the coach produced events that the UI
                    // should show.
                    publishUi(ctx, tickMs, force = events.isNotEmpty())
                }
                Decision.SEND -> {
                    // A direct SEND counts as both kept and sent. A KEEP is counted as sent or
                    // dropped only later, in onOcrFinished.
                    onVisualKeep(ctx, stats.pHash, ui.scenarioActive)
                    sent.incrementAndGet()
                    ContextBuilder.log(ctx)
                    val events = coach.onPacket(ctx)
                    logCoach(events)
                    publishUi(ctx, tickMs, force = true)
                }
                Decision.KEEP -> {
                    onVisualKeep(ctx, stats.pHash, ui.scenarioActive)
                    ContextBuilder.log(ctx)
                    val events = coach.onPacket(ctx)
                    logCoach(events)
                    publishUi(ctx, tickMs, force = true)
                    val capReq = ui.captureRequest
                    // Captured now so the callback can tell whether a hint change or reset
                    // happened while OCR ran.
                    val epoch = ocrEpoch.get()
                    if (jpegForOcr != null) {
                        // A late result is dropped if the epoch moved or the feed was switched off
                        // in the meantime.
                        val ocrStarted = ocr.tryRecognizeJpeg(jpegForOcr) { text, _ ->
                            if (epoch == ocrEpoch.get() && _state.value.feedOn) {
                                onOcrFinished(ctx, text, capReq)
                            }
                        }
                        if (!ocrStarted) {
                            // If OCR could not be started, the frame is finished at once with
                            // empty text, so a KEEP still ends as SEND or DROP.
                            onOcrFinished(ctx, "", capReq)
                        }
                    } else {
                        onOcrFinished(ctx, "", capReq)
                    }
                }
            }
        } catch (e: Exception) {
            if (!closed) {
                try {
                    image.close()
                } catch (_: Exception) {
                }
            }
            Log.e(ContextBuilder.TAG, "analyze failed", e)
            // Any failure is logged and shown to the UI as an error rather than being thrown back
            // to CameraX.
            _state.update { it.copy(error = e.message) }
        }
    }

    private fun onVisualKeep(ctx: ContextPacket, pHash: Long, scenarioActive: Boolean) {
        kept.incrementAndGet()
        analyzer.rememberWorthy(pHash)
        // Sectors are recorded only while a scenario is running.
        if (scenarioActive) filledSectors.add(ctx.sectorId)
    }

    @Synchronized
    private fun onOcrFinished(
        keptCtx: ContextPacket,
        text: String,
        captureReq: CaptureRequest?
    ) {
        // Passes a copy of the rejected set so the evaluator cannot change it.
        val verdict = OcrLayer.evaluate(captureReq, text, rejectedOcr.toSet())
        when (verdict.outcome) {
            OcrOutcome.REJECT, OcrOutcome.SAME_REJECTED -> {
                val sig = verdict.normalized
                // An empty normalized text is not remembered, so blank reads never block later
                // attempts.
                if (sig.isNotEmpty()) rememberRejected(sig)
            }
            else -> {}
        }
        val finalCtx = ContextBuilder.afterOcr(keptCtx, verdict, captureReq)
        // Every KEEP finishes here as exactly one SEND or one drop, whose reason is tallied just
        // like frame-level drops.
        if (finalCtx.decision == Decision.SEND) {
            sent.incrementAndGet()
        } else {
            drops.incrementAndGet()
            val reason = finalCtx.dropReason.label
            dropReasons[reason] = (dropReasons[reason] ?: 0) + 1
        }
        ContextBuilder.log(finalCtx)
        val events = coach.onOcrVerdict(verdict, System.currentTimeMillis())
        logCoach(events)
        // Reuses the original frame's tick, since OCR time is not part of the frame measurement.
        publishUi(finalCtx, keptCtx.tickMs, force = true)
    }

    private fun rememberRejected(signature: String) {
        // Removing and re-adding moves a repeated signature to the newest end, so it survives
        // eviction longer.
        rejectedOcr.remove(signature)
        rejectedOcr.add(signature)
        while (rejectedOcr.size > OnDeviceOcr.MAX_REJECTED) {
            val first = rejectedOcr.firstOrNull() ?: break
            rejectedOcr.remove(first)
        }
    }

    private fun publishUi(ctx: ContextPacket, tickMs: Long, force: Boolean = false) {
        val now = System.nanoTime()
        // Kept, sent and wrong-target or wrong-text packets count as highlights and always reach
        // the UI.
        val highlight = ctx.decision == Decision.KEEP ||
            ctx.decision == Decision.SEND ||
            ctx.dropReason == DropReason.WRONG_TARGET ||
            ctx.dropReason == DropReason.WRONG_TEXT
        // Skips only a packet that is not forced, not highlighted and arrives within 100 ms of the
        // last publish.
        if (!force && !highlight && lastUiPublishNs != 0L &&
            now - lastUiPublishNs < UI_MIN_INTERVAL_NS
        ) {
            return
        }
        lastUiPublishNs = now
        val perf = PerfStats(
            lastTickMs = tickMs,
            p50Ms = percentile(tickSamples, 0.5),
            p95Ms = percentile(tickSamples, 0.95),
            cameraFps = ctx.analysisFps,
            analysisFps = ctx.analysisFps
        )
        _state.update {
            it.copy(
                lastPacket = ctx,
                lastJson = ctx.toJson().toString(),
                worthyCount = kept.get().toInt(),
                sendCount = sent.get().toInt(),
                dropCount = drops.get().toInt(),
                dropsByReason = dropReasons.toMap(),
                sectorsFilled = filledSectors.toSet(),
                perf = perf,
                coachLog = coach.snapshot(),
                packVersion = pack.version,
                packSource = pack.source
            )
        }
    }

    private fun logCoach(events: List<CoachLogEntry>) {
        events.forEach { e ->
            Log.i(COACH_TAG, """{"id":${e.id},"kind":"${e.kind}","msg":${JSONObject.quote(e.message)}}""")
        }
    }

    private fun recordTick(ms: Long) {
        tickSamples.addLast(ms)
        // Caps the window at 60 samples by dropping the oldest.
        while (tickSamples.size > 60) tickSamples.removeFirst()
    }

    private var lastUiPublishNs: Long = 0L

    private fun recordFps(times: ArrayDeque<Long>, nowNs: Long) {
        times.addLast(nowNs)
        // Keeps only timestamps from the last second, counting back from the newest.
        val cutoff = nowNs - 1_000_000_000L
        while (times.isNotEmpty() && times.first() < cutoff) times.removeFirst()
    }

    private fun fpsFrom(times: ArrayDeque<Long>): Float {
        if (times.size < 2) return 0f
        val dt = (times.last() - times.first()) / 1_000_000_000f
        if (dt <= 0f) return 0f
        // Rate is the number of intervals over their time span. For example, 11 timestamps
        // spanning 0.5 s give 10 / 0.5 = 20 fps.
        return (times.size - 1) / dt
    }

    private fun percentile(samples: ArrayDeque<Long>, p: Double): Long {
        if (samples.isEmpty()) return 0L
        val sorted = samples.sorted()
        // Takes the lower nearest index. With 60 samples, p95 gives (59 × 0.95) = 56.05, which
        // truncates to index 56, and p50 gives index 29.
        val idx = ((sorted.size - 1) * p).toInt().coerceIn(0, sorted.lastIndex)
        return sorted[idx]
    }

    override fun onCleared() {
        attitude.stop()
        ocr.close()
        // shutdownNow interrupts the analysis thread and discards any frames still queued.
        analysisExecutor.shutdownNow()
        super.onCleared()
    }
}
