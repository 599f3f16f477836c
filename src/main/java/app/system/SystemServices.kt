package app.system

import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.PowerManager

object SystemServices {
    fun getLocationManager(ctx: Context) = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun getWifiManager(ctx: Context) = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun getPowerManager(ctx: Context) = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun getNotificationManager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
