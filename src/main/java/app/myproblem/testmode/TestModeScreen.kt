/*
 * Draws the test-mode screen in Compose from one TestModeUiState plus callbacks the caller owns.
 * The layout is a header, the feed and demo controls, a camera area with a status pill and a
 * sector gauge laid over it, and a fixed-height log panel. The screen keeps no state of its own:
 * every button only invokes a callback, so it changes only when the caller passes a new state or
 * feedOn. While feedOn is true, CameraPreview is in composition and binds a back-camera preview
 * plus an ImageAnalysis use case that sends frames to the caller's analyzer on the caller's
 * executor. Turning the feed off removes CameraPreview, and its dispose step unbinds the camera.
 */
package app.myproblem.testmode

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.ExecutorService
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared palette. Accent marks the current sector and NEW/OK log lines, Warm marks filled sectors
 * and WARN lines, Danger marks the stop button, the permission prompt and errors.
 */
private val Bg = Color(0xFF0B1410)
private val Accent = Color(0xFF5FD4A4)
private val Warm = Color(0xFFE6B35C)
private val Danger = Color(0xFFFF8F8F)
private val Muted = Color(0xFF9BB5A6)

/**
 * The feed button, the tappable camera area, the status pill and whether the camera is bound all
 * follow the feedOn parameter, not state.feedOn. HudPanel's empty-log message reads state.feedOn
 * instead, so both should be kept in step by the caller.
 */
@Composable
fun TestModeScreen(
    state: TestModeUiState,
    onToggleFeed: () -> Unit,
    onToggleScenario: () -> Unit,
    onCycleDebugHint: () -> Unit,
    onReset: () -> Unit,
    analysisExecutor: ExecutorService,
    imageAnalyzer: ImageAnalysis.Analyzer,
    feedOn: Boolean,
) {
    MaterialTheme(
        colorScheme =
            darkColorScheme(
                primary = Accent,
                background = Bg,
            ),
    ) {
        // The status and navigation bar padding keeps the controls clear of system bars. The
        // camera Box below takes all height left over after the header and the 220dp HUD.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Bg)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "MyProblem · Test Mode",
                color = Accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Offline frame gate — nothing uploads · pack ${state.packVersion}",
                color = Muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The same button starts and stops the feed. Its colour and label flip with feedOn,
            // and the 56dp minimum height keeps it easy to hit.
            Button(
                onClick = onToggleFeed,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (feedOn) Danger else Accent,
                    contentColor = if (feedOn) Color.White else Color(0xFF062016),
                ),
            ) {
                Text(
                    text = if (feedOn) "Stop feed" else "Start feed",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Both buttons get weight 1f, so they split the row evenly. Ellipsis keeps a long
            // label from wrapping and pushing the row taller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onToggleScenario,
                    modifier = Modifier.weight(1f),
                ) {
                    // When scenarioActive is true the button reads "Live: ON"; otherwise it offers
                    // the steal scenario. A tap only calls onToggleScenario.
                    Text(
                        text = if (state.scenarioActive) "Live: ON" else "Scenario: steal",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = "Reset demo", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(6.dp))
            OutlinedButton(
                onClick = onCycleDebugHint,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Shows the enum constant name of the current debug hint mode, so each tap of
                // onCycleDebugHint is visible in the label.
                Text(
                    text = "Debug: force hint (${state.debugHintMode.name})",
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Shown only while the caller reports that camera permission is missing. The screen
            // never asks for permission itself.
            if (state.permissionNeeded) {
                Text(
                    text = "Allow camera — choose While using the app (feed starts automatically)",
                    color = Danger,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The click handler is attached only while the feed is off, so tapping the empty area
            // starts the feed. While the feed is on, taps do nothing here.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        Color(0xFF122019),
                        RoundedCornerShape(12.dp),
                    )
                    .then(
                        if (!feedOn) {
                            Modifier.clickable(onClick = onToggleFeed)
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // Composing CameraPreview is what binds the camera. When feedOn drops to false it
                // leaves composition, and its onDispose unbinds the camera.
                if (feedOn) {
                    CameraPreview(
                        analyzer = imageAnalyzer,
                        executor = analysisExecutor,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Feed OFF — tap here or Start feed",
                            color = Muted,
                        )
                    }
                }
                // The status pill is drawn after the preview inside the Box, so it sits on top at
                // the top-left corner. Its dot and text follow feedOn.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .background(Color(0xCC0B1410), RoundedCornerShape(20.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(
                                if (feedOn) Accent else Muted,
                                CircleShape,
                            ),
                    )
                    Text(
                        text = if (feedOn) "Analysis ON (on-device)" else "Analysis OFF",
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
                // The gauge overlays the top-right corner. It takes the filled sector set and the
                // sector of the last packet, or null when no packet has arrived yet.
                AngleGauge(
                    filled = state.sectorsFilled,
                    current = state.lastPacket?.sectorId,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(96.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            HudPanel(state = state)
            // Any error text goes under the HUD; when error is null nothing is drawn.
            state.error?.let { err ->
                Text(text = err, color = Danger, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The panel height is fixed at 220dp, so a long log scrolls inside it instead of squeezing the
 * camera area.
 */
@Composable
private fun HudPanel(state: TestModeUiState) {
    val p = state.lastPacket
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF122019), RoundedCornerShape(12.dp))
            .padding(10.dp)
            .height(220.dp),
    ) {
        Text(
            text = "Event log (changes only)",
            color = Accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // One status line of counters. The "/8" matches the eight sectors AngleGauge draws, and
        // "—" stands in when there is no packet yet. "%.0f" rounds fps to a whole number using the
        // default locale, e.g. 14.6 becomes "15".
        Text(
            text = "kept=${state.worthyCount}  send=${state.sendCount}  filled=${state.sectorsFilled.size}/8  " +
                "sector=${p?.sectorName ?: "—"}  " +
                "gate=${"%.0f".format(state.perf.analysisFps)}fps  pack=${state.packVersion}",
            color = Muted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(4.dp))
        // Weight 1f gives the log every pixel of the 220dp left under the two header lines, and
        // verticalScroll lets it grow past that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // An empty log shows a hint instead, worded by state.feedOn.
            if (state.coachLog.isEmpty()) {
                Text(
                    text = if (state.feedOn) {
                        "Waiting for a new clear image in view…"
                    } else {
                        "Feed OFF — tap Start feed"
                    },
                    color = Muted,
                    fontSize = 12.sp,
                )
            } else {
                // NEW and OK share Accent; only NEW is also drawn SemiBold, which is what tells
                // the two apart.
                state.coachLog.forEach { entry ->
                    Text(
                        text = entry.message,
                        color = when (entry.kind) {
                            CoachKind.NEW -> Accent
                            CoachKind.WARN -> Warm
                            CoachKind.OK -> Accent
                            CoachKind.INFO -> Muted
                        },
                        fontSize = 12.sp,
                        fontWeight = if (entry.kind == CoachKind.NEW) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * Draws eight spokes, one per 45° sector, numbered clockwise from straight up, since canvas y
 * grows downward.
 */
@Composable
private fun AngleGauge(
    filled: Set<Int>,
    current: Int?,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.background(Color(0x660B1410), CircleShape),
    ) {
        // r is 38% of the shorter side. On the 96dp gauge at 3x density (288px) that is about
        // 109px, and the outer ring at r + 4 sits about 113px out.
        val cx = size.width / 2f
        val cy = size.height / 2f
        val r = size.minDimension * 0.38f
        drawCircle(
            color = Color(0x44FFFFFF),
            radius = r + 4f,
            style = Stroke(width = 2f),
        )
        // Sector i spans i*45−90 to (i+1)*45−90 degrees, and its spoke points at the middle. For i
        // = 0 that is −90° to −45°, mid −67.5°, which is up and slightly right; i = 2 spans 0° to
        // 45°, right and slightly down.
        for (i in 0 until 8) {
            val a0 = Math.toRadians((i * 45 - 90).toDouble())
            val a1 = Math.toRadians(((i + 1) * 45 - 90).toDouble())
            val mid = (a0 + a1) / 2.0
            val isCur = current == i
            // The current sector wins over filled, so a sector that is both is drawn in Accent.
            // Sectors that are neither get a faint white.
            val filledColor = when {
                isCur -> Accent
                i in filled -> Warm
                else -> Color(0x55FFFFFF)
            }
            // Filled and current spokes are drawn 4px wide, the rest 2px.
            drawLine(
                color = filledColor,
                start = Offset(cx, cy),
                end = Offset(
                    cx + (r * cos(mid)).toFloat(),
                    cy + (r * sin(mid)).toFloat(),
                ),
                strokeWidth = if (i in filled || isCur) 4f else 2f,
            )
        }
        drawCircle(color = Accent, radius = 4f, center = Offset(cx, cy))
    }
}

/**
 * Must stay in composition only while the feed should run, since entering binds the camera and
 * leaving unbinds it.
 */
@Composable
private fun CameraPreview(
    analyzer: ImageAnalysis.Analyzer,
    executor: ExecutorService,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The PreviewView is remembered so recomposition reuses the same view and surface. PERFORMANCE
    // mode lets CameraX pick a SurfaceView where it can, and FILL_CENTER crops to fill the box.
    // Clicks and focus are turned off so the view never takes taps.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            scaleType = PreviewView.ScaleType.FILL_CENTER
            isClickable = false
            isFocusable = false
        }
    }

    // Keyed only on lifecycleOwner, so a new owner unbinds and binds again. A changed analyzer or
    // executor takes effect only when the preview re-enters composition.
    DisposableEffect(lifecycleOwner) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var disposed = false
        val listener = Runnable {
            // A listener still queued when the feed went off must not bind the camera again.
            if (disposed) return@Runnable
            // The listener runs once the future is complete, so get() here returns without
            // waiting. The disposed flag is read and written on the main thread, by this listener
            // and by onDispose.
            val provider = providerFuture.get()
            bindCamera(provider, lifecycleOwner, previewView, analyzer, executor)
        }
        providerFuture.addListener(listener, ContextCompat.getMainExecutor(context))
        // runCatching swallows any failure from getting the provider or unbinding, so leaving the
        // screen never throws from here.
        onDispose {
            disposed = true
            runCatching { providerFuture.get().unbindAll() }
        }
    }

    // The factory hands back the remembered view instead of creating one, so the surface the
    // camera is bound to is the one that gets shown.
    AndroidView(
        factory = { previewView },
        modifier = modifier,
    )
}

/**
 * Binds one preview and one analysis use case to the back camera for the given lifecycle owner.
 * Frames go to analyzer on executor.
 */
private fun bindCamera(
    provider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    analyzer: ImageAnalysis.Analyzer,
    executor: ExecutorService,
) {
    // Clears every use case this process-wide provider holds, including any from an earlier bind,
    // so each call starts from an empty set.
    provider.unbindAll()
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    // 640x480 target, else the closest size below it, then above it.
    val resolution = ResolutionSelector.Builder()
        .setResolutionStrategy(
            ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER),
        )
        .build()
    // KEEP_ONLY_LATEST drops frames while the analyzer is still busy, so it always gets the newest
    // frame and the analysis rate is limited by the analyzer's own speed. YUV_420_888 is the
    // format the analyzer receives, and the same executor runs both the use case's background work
    // and the analyzer.
    val analysis = ImageAnalysis.Builder()
        .setResolutionSelector(resolution)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .setBackgroundExecutor(executor)
        .build()
        .also { it.setAnalyzer(executor, analyzer) }
    // This binds on the main thread because the provider listener runs on the main executor. The
    // camera then opens and closes with this lifecycle owner, not with the composable. Binding
    // fails on devices without a back camera.
    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
}
