/*
 * Each getter asks the context for one system service and casts it with a plain cast, so a null or
 * mismatched result throws rather than returning null.
 */
package app.system

import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.PowerManager

/** The system services Requirement checks (the Wi-Fi manager is app.geoloc2's getWifiManager). */
object SystemServices {
    fun getLocationManager(ctx: Context) = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun getPowerManager(ctx: Context) = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun getNotificationManager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
