package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import crash.shield.CrashGuard
import kotlin.math.sqrt

class ShakeDetector : SensorEventListener {

    /**
     * Stays null until setListener is called; while it is null, sensor events are read but never
     * evaluated.
     */
    private var listener: OnShakeListener? = null

    fun interface OnShakeListener {
        fun onShake()
    }

    companion object {
        private const val GRAVITY = SensorManager.GRAVITY_EARTH
        /**
         * Measured in g. A device at rest reads about 1 g from gravity alone, so only strong
         * movement passes this.
         */
        private const val SHAKE_THRESHOLD = 2.3
    }

    fun setListener(listener: OnShakeListener?) {
        // Each entry point returns at once when CrashGuard.isReported(this) is true, and hands any
        // Throwable to CrashGuard instead of rethrowing it.
        if (CrashGuard.isReported(this)) return
        try {
            this.listener = listener
        } catch (t: Throwable) {
            CrashGuard.reportCrash(t, this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashGuard.isReported(this)) return
        try {
            val currentListener = listener ?: return
            // Acceleration per axis in units of g; a total above SHAKE_THRESHOLD counts as a shake.
            val x = (event.values[0] / GRAVITY).toDouble()
            val y = (event.values[1] / GRAVITY).toDouble()
            val z = (event.values[2] / GRAVITY).toDouble()
            // Example: readings (19.6, 9.8, 9.8) m/s² become about (2, 1, 1) g, and sqrt(6) ≈ 2.45
            // exceeds 2.3, so onShake fires.
            if (sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
                currentListener.onShake()
            }
        } catch (t: Throwable) {
            CrashGuard.reportCrash(t, this)
        }
    }

    /**
     * Accuracy changes are ignored; the try block is empty.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (CrashGuard.isReported(this)) return
        try {
        } catch (t: Throwable) {
            CrashGuard.reportCrash(t, this)
        }
    }
}
