/*
 * Runs MainActivity under Robolectric on a fixed screen and lets tests drive it by tapping text,
 * answering the camera permission, pushing frames and firing sensor events. launch fills activity
 * and vm, so anything touching them must come after it. closeActivity tears down the activity and
 * the camera provider after every test, so the next test starts fresh. The companion draws 640×480
 * images whose content decides how frames are judged.
 */
package app.myproblem.testmode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.myproblem.testmode.stubs.CameraStandIn
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** MainActivity as Android starts it, driven through its screen and the camera's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app get() = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity
    lateinit var vm: TestModeViewModel

    @Before
    fun forgetFirstTestsApplication() {
        // AndroidViewModelFactory keeps the first Application it saw in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeActivity() {
        scenario?.close()
        // get() blocks until the provider has shut down, so no camera binding carries into the
        // next test.
        ProcessCameraProvider.shutdown().get()
    }

    /**
     * Grants the permission in the shadow application, so later permission checks pass.
     */
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    fun launch() {
        CameraStandIn.addBackCamera(app)
        // onActivity runs the block before returning, so activity is set here. The provider then
        // returns the ViewModel the activity itself uses.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        vm = ViewModelProvider(activity)[TestModeViewModel::class.java]
        compose.waitForIdle()
    }

    fun tap(text: String, substring: Boolean = false) {
        // The matcher must find exactly one node; with substring true, part of the label is
        // enough.
        compose.onNodeWithText(text, substring).performClick()
        compose.waitForIdle()
    }

    fun startFeed() {
        grantCamera()
        launch()
        tap("Start feed")
    }

    /** Answers the pending permission request as the system does after the user's choice. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is granted before the reply is dispatched, so a check made while handling
        // the reply already passes.
        if (granted) grantCamera()
        // One result for the request's permissions: 0 means granted and -1 denied, as
        // PackageManager defines them.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1))
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data,
        )
        compose.waitForIdle()
    }

    /** One camera frame through MainActivity's analyzer; OCR replies land on the main looper. */
    fun feed(image: BufferedImage): CameraStandIn.Frame {
        val frame = CameraStandIn.frameOf(image)
        CameraStandIn.feed(vm, frame)
        return frame
    }

    private val sensorManager get() = app.getSystemService(SensorManager::class.java)!!

    fun addSensors() {
        for (type in intArrayOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE)) {
            // Once added, getDefaultSensor finds these sensors, and AttitudeTracker registers only
            // for sensors it finds.
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
    }

    private fun sense(type: Int, vararg values: Float) {
        val sensor = sensorManager.getDefaultSensor(type)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
    }

    /** Turns the phone about the vertical axis: a rotation of -yaw gives that azimuth. */
    fun face(yawDeg: Float) {
        // Example: face(100f) sends z = sin(-50°) ≈ -0.766 and w = cos(-50°) ≈ 0.643, a -100° turn
        // about z. getOrientation reports this as azimuth 100°, which is sector E.
        val half = Math.toRadians(-yawDeg / 2.0)
        sense(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, sin(half).toFloat(), cos(half).toFloat())
    }

    /**
     * All the rate is about x, so the magnitude equals the argument: 6 gives shakeScore 1.
     */
    fun turnRate(radPerSec: Float) = sense(Sensor.TYPE_GYROSCOPE, radPerSec, 0f, 0f)

    /**
     * Throws while no frame has produced a packet yet.
     */
    val last: ContextPacket get() = vm.state.value.lastPacket!!
    /**
     * Tests read first() as the newest message.
     */
    val log: List<String> get() = vm.state.value.coachLog.map { it.message }

    companion object {
        /** Blocks of random mid greys (or of [base] tones): sharp, and new for each seed. */
        fun sharp(seed: Long, lo: Int = 40, hi: Int = 200, tone: (Int) -> Color = { Color(it, it, it) }) =
            image { g ->
                val rnd = Random(seed)
                // 16 × 12 blocks of 40 px, each grey picked from lo up to hi - 1. A fixed seed
                // repeats the image exactly, which tests use to make duplicates.
                for (y in 0 until 480 step 40) for (x in 0 until 640 step 40) {
                    g.color = tone(lo + rnd.nextInt(hi - lo))
                    g.fillRect(x, y, 40, 40)
                }
            }

        /**
         * One uniform grey with no edges at all.
         */
        fun flat() = image { g -> g.color = Color(128, 128, 128); g.fillRect(0, 0, 640, 480) }

        /**
         * Each grey g becomes (0.2g, 0.55g, g): g = 200 gives (40, 110, 200).
         */
        fun blue(seed: Long) = sharp(seed, 80, 220) { Color(it * 20 / 100, it * 55 / 100, it) }

        /**
         * Black bold 90-pt words, baseline at y = 280, on light grey.
         */
        fun text(words: String) = image { g ->
            g.color = Color(205, 205, 205); g.fillRect(0, 0, 640, 480)
            g.color = Color.BLACK; g.font = Font(Font.SANS_SERIF, Font.BOLD, 90)
            g.drawString(words, 40, 280)
        }

        private fun image(draw: (java.awt.Graphics2D) -> Unit) =
            BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).also { img ->
                img.createGraphics().apply { draw(this); dispose() }
            }
    }
}
