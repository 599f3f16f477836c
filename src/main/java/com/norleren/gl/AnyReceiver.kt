/*
 * Reacts to system broadcasts about boot, shutdown, low battery, Wi‑Fi, location providers and
 * ringer mode. It updates the user record obtained through getKglFromContext, pushes it with send,
 * and raises push notifications. updateBatteryLevel is the shared helper: it writes a signed
 * percentage into user.batteryLevel and returns the unsigned value for threshold checks. Shared
 * preferences hold a throttle timestamp and two values cleared at boot. The companion keeps the
 * last Wi‑Fi state between broadcasts and lists action strings for registration.
 */
package com.norleren.gl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.preference.PreferenceManager
import android.os.PowerManager
import android.util.Log
import android.content.IntentFilter
import app.family.sync.Requirement
import app.geoloc2.ServerClock
import app.support.getKglFromContext
import com.norleren.gl.backend.notifications.PushNotification
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.service.location.WatchService
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.notificationManager

class AnyReceiver:BroadcastReceiver() {
    // Returns the battery level in percent, or 500 when it cannot be read
    private fun updateBatteryLevel(context: Context, batteryStatus: Intent?) : Int {
        // With a null intent, registering a null receiver for ACTION_BATTERY_CHANGED returns the
        // last sticky battery broadcast; every caller here passes null and relies on this.
        val batteryIntent = batteryStatus ?: context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent!!.getIntExtra("level", -1)
        val scale = batteryIntent.getIntExtra("scale", -1)
        return if (level == -1 || scale == -1) {
            500
        } else {
            val device = context.getKglFromContext()
            // The percent is rounded from level/scale: level 45 of scale 50 gives round(90.0) =
            // 90. A charging device stores -90 in the user record, but this method still returns
            // 90.
            val levelPercent = Math.round((level * 100).toFloat() / scale.toFloat())
            // A NullPointerException while storing into the user record is swallowed, so the
            // percentage is still returned even when it could not be stored.
            try {
                device.user.batteryLevel = levelPercent
                val status = batteryIntent.getIntExtra("status", -1)
                // A negative level marks a charging device
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    device.user.batteryLevel *= -1
                }
            } catch (e: NullPointerException) {
            }

            levelPercent
        }

    }

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {

            "android.intent.action.BOOT_COMPLETED", "android.intent.action.LOCKED_BOOT_COMPLETED" -> {
                // Empties the two stored strings on every boot; apply queues the write and commit
                // then writes it synchronously.
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                editor.putString("ggz", "")
                editor.putString("zone", "")
                editor.apply()
                editor.commit()
            }

            "com.htc.intent.action.QUICKBOOT_POWEROFF", "android.intent.action.ACTION_SHUTDOWN" -> {
                // Only a real reading below 3 percent triggers the notification; the 500 returned
                // for an unreadable battery never does.
                if (updateBatteryLevel(context, null) < 3) {
                    PushNotification(-5).send("par")
                }
                val device = context.getKglFromContext()
                // The record is sent whether or not the notification went out, carrying the
                // battery level just stored.
                device.user.send()

            }


            "android.intent.action.BATTERY_LOW" -> {
                updateBatteryLevel(context, null)
                val device = context.getKglFromContext()
                device.user.send()
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                // Times come from ServerClock, not the device clock; with no stored time the
                // default 0 makes the first low-battery broadcast notify.
                val cTime = ServerClock.serverTimeMillis()
                val lastBatteryNotification = preferences.getLong("ltbn", 0)

                // Notify at most once an hour
                if (cTime - lastBatteryNotification > 1000 * 60 * 60) {
                    PushNotification(-4).send("par")
                }

                // The stored time is rewritten on every low-battery broadcast, sent or not, so the
                // hour is measured from the last broadcast rather than the last notification.
                val editor = preferences.edit()
                editor.putLong("ltbn", ServerClock.serverTimeMillis())
                editor.apply()
                editor.commit()

            }
            "android.net.wifi.STATE_CHANGE" -> {


                val wifiInfo = intent.getParcelableExtra<NetworkInfo>(
                    WifiManager.EXTRA_NETWORK_INFO
                )
                // A missing NetworkInfo extra counts as disconnected.
                val wifiState = if ((wifiInfo != null && wifiInfo.isConnected)) {
                    true
                } else false


                // Only a change from the last seen state acts. Because wifiConnected starts true,
                // the first connected broadcast after the process starts does nothing; only a
                // disconnect followed by a connect restarts location work.
                if (wifiState != wifiConnected) {
                    if (wifiState) {
                        // From Android N the watch service is restarted; older versions start
                        // GPSControl directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                           WatchService.restartWatch(context)
                        } else {
                           GPSControl.start(context, true)
                        }
                    }
                    wifiConnected = wifiState
                }

            }
            "android.location.PROVIDERS_CHANGED" -> {

                val locationManager = context.locationManager
                Log.wtf("GPS",locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER).toString())
                Log.wtf("NETWORK",locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER).toString())
                // Both GPS and network providers must be on before the notification is cancelled,
                // and it is left alone when user.role is true.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                    ) )
                {

                    if (!context.getKglFromContext().user.role ){
                        context.notificationManager.cancel(1685)
                    }

                }
                else{

                    // The flag makes the warning fire once per off transition; it is cleared
                    // before the power-save check, so a change seen in power-save mode is consumed
                    // without a notification.
                    if (UserData.locationServicesOn){
                        UserData.locationServicesOn = false
                        val powerManager = context.getSystemService(PowerManager::class.java)

                        if (powerManager.isPowerSaveMode)
                        {
                            // Returning here also skips the Requirement checks below.
                            return
                        }

                        PushNotification(-3).send("par")
                    }
                }


                // Each Requirement is started only when its own check passes, PROVIDER before GPS.
                if (Requirement.PROVIDER.check(context)) {
                    Requirement.PROVIDER.start(context)
                }
                if (Requirement.GPS.check(context)) {
                    Requirement.GPS.start(context)
                }
            }
            "android.media.RINGER_MODE_CHANGED"->
            {
                // 1 while the ringer is in normal mode, -1 otherwise
                val silentMode = if  (context.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_NORMAL) 1 else -1;
                // The same value goes to the static UserData field and to the user record, which
                // is then sent.
                UserData.silentMode = silentMode
                val device = context.getKglFromContext()
                device.user.silent = silentMode
                device.user.send()
            }



        }


    }
    companion object {

        /**
         * Remembers the last Wi‑Fi state across broadcasts for as long as the process lives.
         */
        private var wifiConnected: Boolean = true



        /**
         * Actions offered for registration; the boot and quick power-off actions that onReceive
         * also handles are not in this list.
         */
        val actions: List<String> = listOf(
            "android.intent.action.BATTERY_LOW",
            "android.intent.action.ACTION_SHUTDOWN",
            "android.net.wifi.STATE_CHANGE",
            "android.location.PROVIDERS_CHANGED",
            "android.media.RINGER_MODE_CHANGED"
        )


    }


}
