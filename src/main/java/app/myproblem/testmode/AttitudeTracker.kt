/*
 * Tracks phone attitude between start and stop by listening to the rotation-vector and gyroscope
 * sensors, for readers on any thread. Each sensor event replaces the whole snapshot with a copy in
 * which only that sensor's fields change. Angles and turn rate arrive on separate events but are
 * kept side by side in one snapshot.
 */
package app.myproblem.testmode

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Orientation from the rotation vector and turn rate from the gyroscope while started. A missing
 * sensor leaves its values at zero. snapshot() may be called from any thread.
 */
class AttitudeTracker(context: Context) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val rotation = FloatArray(9)
    /**
     * Azimuth, pitch and roll in radians, filled by getOrientation and reused by every rotation
     * event.
     */
    private val orientation = FloatArray(3)

    /**
     * The snapshot is replaced rather than changed, so a reader on another thread gets one
     * complete snapshot.
     */
    @Volatile
    private var latest = AttitudeSnapshot()

    fun start() {
        sensors ?: return
        for (type in intArrayOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE)) {
            sensors.getDefaultSensor(type)?.let {
                sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
    }

    fun stop() {
        sensors?.unregisterListener(this)
    }

    fun snapshot(): AttitudeSnapshot = latest

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotation, v)
                // Azimuth comes out in -π..π, so yawDeg ranges over -180..180 and can be negative.
                SensorManager.getOrientation(rotation, orientation)
                latest = latest.copy(
                    yawDeg = Math.toDegrees(orientation[0].toDouble()).toFloat(),
                    pitchDeg = Math.toDegrees(orientation[1].toDouble()).toFloat(),
                    rollDeg = Math.toDegrees(orientation[2].toDouble()).toFloat(),
                )
            }
            Sensor.TYPE_GYROSCOPE -> {
                val mag = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
                // Example: 2 rad/s gives shakeScore 0.5, and 6 rad/s clamps to 1.
                latest = latest.copy(gyroMag = mag, shakeScore = (mag / SHAKE_FULL_RAD_S).coerceIn(0f, 1f))
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        /** Turn rate at which shakeScore reaches 1: a hand-held phone stays well under it. */
        const val SHAKE_FULL_RAD_S = 4f
    }
}
