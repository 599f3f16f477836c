/*
 * Typed shortcuts for the clipboard, network service discovery and Wi-Fi system services; the
 * Wi-Fi lookup goes through applicationContext, and an unavailable service makes the non-null cast
 * throw.
 */
package app.geoloc2

import android.content.ClipboardManager
import android.content.Context
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager

inline fun Context.getClipboardManager(): ClipboardManager{
    return getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}

inline fun Context.getNsdManager(): NsdManager {
    return getSystemService(Context.NSD_SERVICE) as NsdManager
}

inline fun Context.getWifiManager(): WifiManager {
    return applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
