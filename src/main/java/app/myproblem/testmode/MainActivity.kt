/*
 * Hosts the Compose test screen and sits between the feed toggle and the camera permission.
 * onCreate checks the permission, launching a request if it is missing, then renders
 * TestModeScreen from the view model's state flow. Tapping start without permission sets
 * startFeedAfterPermission and launches the request. The launcher callback turns the feed on only
 * when that flag is set, so the startup request never starts the feed by itself. Every tap and
 * permission result is logged as a JSON line under ContextBuilder.TAG.
 */
package app.myproblem.testmode

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    private val vm: TestModeViewModel by viewModels()
    /**
     * True only between a start tap that needed permission and the result of that request.
     */
    private var startFeedAfterPermission = false

    /**
     * Registered as a field initializer, so it is in place before the activity starts, as the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        vm.setPermissionNeeded(!granted)
        if (!granted) {
            // A denial drops the pending start, so a grant from a later request does not start the
            // feed unexpectedly.
            startFeedAfterPermission = false
            vm.setError("Camera permission required — choose While using the app")
            toast("Camera permission needed")
            Log.i(ContextBuilder.TAG, "{\"event\":\"ui_tap\",\"action\":\"permission\",\"granted\":false}")
            return@registerForActivityResult
        }
        vm.setError(null)
        Log.i(ContextBuilder.TAG, "{\"event\":\"ui_tap\",\"action\":\"permission\",\"granted\":true}")
        if (startFeedAfterPermission) {
            startFeedAfterPermission = false
            vm.setFeedOn(true)
            toast("Starting feed…")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ensureCameraPermission(requestIfMissing = true)
        setContent {
            // collectAsState recomposes on each new state, so the toggle lambda always passes the
            // current feedOn value.
            val state by vm.state.collectAsState()
            TestModeScreen(
                state = state,
                onToggleFeed = { onToggleFeedClicked(state.feedOn) },
                onToggleScenario = vm::toggleScenario,
                onCycleDebugHint = vm::cycleDebugHint,
                onReset = vm::resetSession,
                analysisExecutor = vm.analysisExecutor,
                imageAnalyzer = vm.imageAnalyzer,
                feedOn = state.feedOn,
            )
        }
    }

    private fun onToggleFeedClicked(feedOn: Boolean) {
        // feedOn is the value before the tap, so true means this tap stops the feed, and stopping
        // needs no permission.
        if (feedOn) {
            Log.i(ContextBuilder.TAG, "{\"event\":\"ui_tap\",\"action\":\"stop_feed\"}")
            toast("Stopping feed…")
            vm.setFeedOn(false)
            return
        }

        Log.i(ContextBuilder.TAG, "{\"event\":\"ui_tap\",\"action\":\"start_feed\"}")
        if (hasCameraPermission()) {
            toast("Starting feed…")
            vm.setFeedOn(true)
        } else {
            startFeedAfterPermission = true
            vm.setPermissionNeeded(true)
            toast("Requesting camera…")
            Log.i(ContextBuilder.TAG, "{\"event\":\"ui_tap\",\"action\":\"permission\"}")
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * When requestIfMissing is false, the method only updates the permission flag without
     * prompting.
     */
    private fun ensureCameraPermission(requestIfMissing: Boolean) {
        if (hasCameraPermission()) {
            vm.setPermissionNeeded(false)
            return
        }
        vm.setPermissionNeeded(true)
        if (requestIfMissing) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
