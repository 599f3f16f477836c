package app.geoloc

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import androidx.core.app.ActivityCompat
import app.support.hasPermission
import app.support.startForegroundServiceCompat
import com.norleren.gl.service.location.WatchService

/**
 * Motion detection: when the device starts moving (the significant-motion sensor fires) the
 * location watch is started, so a position goes up without waiting for the next scheduled check.
 */
object MotionTracker {

    /** Request code of the activity-recognition permission request. */
    const val REQUEST_CODE = 567

    private var listener: TriggerEventListener? = null

    fun isPermitted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ctx.hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)

    fun requestPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), REQUEST_CODE)
    }

    fun start(ctx: Context) {
        if (!isPermitted(ctx) || listener != null) return
        val app = ctx.applicationContext
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) ?: return
        listener = object : TriggerEventListener() {
            override fun onTrigger(event: TriggerEvent?) {
                app.startForegroundServiceCompat(Intent(app, WatchService::class.java))
                // A trigger sensor disarms after firing; it is armed again for the next movement.
                sensorManager.requestTriggerSensor(this, sensor)
            }
        }
        sensorManager.requestTriggerSensor(listener, sensor)
    }

    fun stop(ctx: Context) {
        val activeListener = listener ?: return
        listener = null
        val sensorManager = ctx.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let { sensorManager.cancelTriggerSensor(activeListener, it) }
    }
}
